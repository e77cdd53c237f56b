/*
 * Validates, merges and serializes per-song audio analysis records, which are JSON objects keyed
 * by "cle". Every path goes through valider, which rebuilds a record from only the fields that
 * pass their format and range checks. fusionner combines one local record with one received
 * record, and vote picks a winner for each field across many submissions. The Fiche converters and
 * the three body functions turn records into request bodies and parse them back. Nothing is kept
 * between calls.
 */
package fr.talraria.acemymusic.coeur

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object PartageAnalyses {
    const val LOT_ENVOI = 100
    const val LOT_RECHERCHE = 200
    const val CHROMAPRINT_MAX = 8 * 1024
    const val CODE_MAX = 120

    /**
     * vote skips the first entry with drop(1), so "cle" must stay first in this list.
     */
    val CHAMPS = listOf(
        "cle", "duree_ms", "enchainement", "lufs", "crete", "chromaprint",
        "acoustid", "mbid",
    )

    private val CLE = Regex("^a:[0-9a-f]{64}$")
    private val UUID = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")
    /**
     * Accepts characters from both the standard and the URL-safe Base64 alphabets, with at most
     * two trailing '=' signs.
     */
    private val B64 = Regex("^[A-Za-z0-9_\\-+/]+={0,2}$")
    /**
     * Matches "e", then a number from 1 to 99, then ';' and a body of letters, digits, dots and
     * semicolons, for example "e2;a.b".
     */
    private val CODE = Regex("^e[1-9][0-9]?;[0-9A-Za-z.;]*$")
    private val ENTIER = Regex("^-?[0-9]+$")

    fun estCle(cle: String?) = cle != null && CLE.matches(cle)

    private fun texte(e: JsonElement?) = (e as? JsonPrimitive)?.takeIf { it.isString }?.content

    /**
     * Strings and booleans are refused, so "-14" sent as text or the value true gives null, as do
     * NaN and values outside min..max.
     */
    private fun nombre(e: JsonElement?, min: Double, max: Double): Double? {
        val v = (e as? JsonPrimitive)?.takeIf { !it.isString && it.booleanOrNull == null }
            ?.doubleOrNull ?: return null
        return v.takeIf { it.isFinite() && it in min..max }
    }

    /**
     * Returns null only when the key is absent or is not "a:" followed by 64 lowercase hex digits.
     * Other fields are optional: an invalid field is dropped, and unknown fields are never copied.
     */
    fun valider(f: JsonObject?): JsonObject? {
        val cle = texte(f?.get("cle")) ?: return null
        if (!estCle(cle)) return null
        // Only narrows f to non-null for the compiler, since texte already gave null for a null f.
        checkNotNull(f)
        return buildJsonObject {
            put("cle", cle)
            // duree_ms must be a non-string whole number from 1 to 86,400,000: 180000 is kept,
            // while 180000.5 and "180000" are dropped.
            val duree = (f["duree_ms"] as? JsonPrimitive)?.takeIf { !it.isString }
                ?.content?.takeIf(ENTIER::matches)?.toLongOrNull()?.takeIf { it in 1..86_400_000L }
            if (duree != null) put("duree_ms", duree)
            val code = texte(f["enchainement"])?.takeIf { it.length <= CODE_MAX && CODE.matches(it) }
            if (code != null) put("enchainement", code)
            nombre(f["lufs"], -70.0, 5.0)?.let { put("lufs", AnalyseSon.r2(it)) }
            nombre(f["crete"], 0.0, 4.0)?.let { put("crete", AnalyseSon.r2(it)) }
            val chroma = texte(f["chromaprint"])?.takeIf { it.isNotEmpty()
                && it.length <= CHROMAPRINT_MAX && B64.matches(it) }
            if (chroma != null) put("chromaprint", chroma)
            for (champ in listOf("acoustid", "mbid")) {
                texte(f[champ])?.takeIf(UUID::matches)?.let { put(champ, it) }
            }
        }
    }

    /**
     * Fusionne la réponse du serveur avec les données locales de la même chanson.
     */
    fun fusionner(local: JsonObject?, recu: JsonObject?): JsonObject? {
        // An invalid local record yields the validated received one, which may be null. A
        // different key keeps local unchanged. Otherwise local values win, and gaps are filled
        // from the received record.
        val distant = recu?.let(::valider)
        val base = local?.let(::valider) ?: return distant
        if (distant == null || distant["cle"] != base["cle"]) return base
        return buildJsonObject {
            base.forEach { (k, v) -> put(k, v) }
            CHAMPS.forEach { champ -> if (champ !in base && champ in distant) put(champ, distant.getValue(champ)) }
            // enchainement is replaced only when AnalyseSon.aRefaire flags the local code and the
            // received code decodes.
            if (AnalyseSon.aRefaire(texte(base["enchainement"]))
                && AnalyseSon.decoder(texte(distant["enchainement"])) != null) {
                put("enchainement", distant.getValue("enchainement"))
            }
        }
    }

    /**
     * Only enchainement carries a version, which defaults to 0, so every other field ties at 0.
     */
    private fun version(k: String, v: JsonElement) =
        if (k == "enchainement") AnalyseSon.versionCode(texte(v)) ?: 0 else 0

    /**
     * Vote champ par champ entre plusieurs envois : parmi les valeurs de la version la plus récente,
     * la plus fréquente l'emporte, puis la première reçue.
     */
    fun vote(envois: List<JsonObject>): JsonObject? {
        val fiches = envois.mapNotNull(::valider)
        if (fiches.isEmpty()) return null
        // The first valid submission fixes the key, and submissions with another key are filtered
        // out below.
        val cle = fiches.first().getValue("cle")
        return buildJsonObject {
            put("cle", cle)
            for (champ in CHAMPS.drop(1)) {
                val candidats = fiches.filter { champ in it && it["cle"] == cle }.map { it.getValue(champ) }
                if (candidats.isEmpty()) continue
                val meilleur = candidats.maxOf { version(champ, it) }
                val votes = candidats.filter { version(champ, it) == meilleur }
                    .groupingBy { it }.eachCount()
                // With same-version candidates [A, B, B, A, C], A and B both get 2 votes, and A
                // wins because its first index, 0, is lower than B's.
                val gagnant = votes.keys.maxWith(compareBy({ votes.getValue(it) }, { -candidats.indexOf(it) }))
                put(champ, gagnant)
            }
        }
    }

    data class Fiche(
        val cle: String,
        val dureeMs: Long? = null,
        val enchainement: String? = null,
        val lufs: Double? = null,
        val crete: Double? = null,
        val chromaprint: String? = null,
        val acoustid: String? = null,
        val mbid: String? = null,
    )

    /**
     * Passing through valider drops invalid Fiche fields, and it returns null when the key is
     * malformed.
     */
    fun versJson(f: Fiche): JsonObject? = valider(buildJsonObject {
        put("cle", f.cle)
        f.dureeMs?.let { put("duree_ms", it) }
        f.enchainement?.let { put("enchainement", it) }
        f.lufs?.let { put("lufs", it) }
        f.crete?.let { put("crete", it) }
        f.chromaprint?.let { put("chromaprint", it) }
        f.acoustid?.let { put("acoustid", it) }
        f.mbid?.let { put("mbid", it) }
    })

    fun deJson(o: JsonObject?): Fiche? {
        val v = valider(o) ?: return null
        return Fiche(
            cle = v.getValue("cle").jsonPrimitive.content,
            dureeMs = (v["duree_ms"] as? JsonPrimitive)?.content?.toLongOrNull(),
            enchainement = texte(v["enchainement"]),
            lufs = (v["lufs"] as? JsonPrimitive)?.doubleOrNull,
            crete = (v["crete"] as? JsonPrimitive)?.doubleOrNull,
            chromaprint = texte(v["chromaprint"]),
            acoustid = texte(v["acoustid"]),
            mbid = texte(v["mbid"]),
        )
    }

    fun corpsEnvoi(fiches: List<Fiche>): String? {
        // Records holding only the key carry no analysis and are left out. Anything beyond 100
        // records is discarded, and null means there is nothing to send.
        val lot = fiches.mapNotNull(::versJson).filter { it.size > 1 }.take(LOT_ENVOI)
        if (lot.isEmpty()) return null
        return JsonObject(mapOf("fiches" to JsonArray(lot))).toString()
    }

    /**
     * A parse error, a non-object root or a missing "fiches" gives an empty list. Non-object items
     * and invalid records are skipped.
     */
    fun lireFiches(corps: String): List<Fiche> = runCatching {
        (Json.parseToJsonElement(corps) as? JsonObject)?.get("fiches")
            ?.jsonArray.orEmpty()
            .mapNotNull { it as? JsonObject }
            .mapNotNull(::deJson)
    }.getOrDefault(emptyList())

    fun corpsEchange(fiches: List<Fiche>, demande: List<String>): String {
        // Key-only records are kept here, and a body is built even when both arrays are empty.
        // Requested keys are validated, deduplicated and capped at 200.
        val envoi = fiches.mapNotNull(::versJson).take(LOT_RECHERCHE)
        val cles = demande.filter(::estCle).distinct().take(LOT_RECHERCHE)
            .map { JsonPrimitive(it) }
        return JsonObject(mapOf("fiches" to JsonArray(envoi), "demande" to JsonArray(cles))).toString()
    }
}
