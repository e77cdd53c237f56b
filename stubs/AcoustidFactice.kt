// Stand-in, not the app's code: AcoustID's lookup (https://api.acoustid.org/v2/lookup), answering from the
// fingerprints of CatalogueAcoustid.kt and the recordings, release groups and releases of the catalogue of stubs/.
package stubs

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import stubs.Catalogue.Enregistrement
import stubs.Catalogue.Parution
import stubs.CatalogueAcoustid.Piste

/**
 * A fingerprint held by the catalogue gives its track with a high score; an unknown one is matched on the duration
 * alone (the recordings within 3 s, with a lower score, as a close but different encoding would be); else no result.
 */
object AcoustidFactice : ServiceFactice {
    override val hotes = setOf("api.acoustid.org")

    private val EMPREINTE = Regex("^[A-Za-z0-9_-]{8,}$")

    override fun repondre(r: Requete): Reponse? {
        if (r.chemin != "/v2/lookup") return null
        // the service reads the query string and, for a POST, the form
        val p = (r.params.keys + r.formulaire.keys).associateWith { k -> r.formulaire[k]?.firstOrNull() ?: r.param(k).orEmpty() }
        if ((p["format"] ?: "json") != "json") return erreur(1, "unknown format")
        val cle = p["client"]?.takeIf { it.isNotEmpty() } ?: return erreur(2, "missing required parameter \"client\"")
        if (cle !in CatalogueAcoustid.CLES) return erreur(4, "invalid API key")
        val empreinte = p["fingerprint"]?.takeIf { it.isNotEmpty() } ?: return erreur(2, "missing required parameter \"fingerprint\"")
        val duree = p["duration"]?.takeIf { it.isNotEmpty() } ?: return erreur(2, "missing required parameter \"duration\"")
        val s = duree.toIntOrNull()?.takeIf { it > 0 } ?: return erreur(8, "invalid duration")
        // Only the characters and a length of at least 8 are checked, so any such text passes
        // here, whereas the real service rejects a fingerprint it cannot decode.
        if (!EMPREINTE.matches(empreinte)) return erreur(3, "invalid fingerprint")
        val meta = p["meta"].orEmpty().split(' ', '+').filter { it.isNotEmpty() }.toSet()

        // A catalogue fingerprint must be given exactly and always scores 0.978, whereas AcoustID
        // compares fingerprints by similarity; any other valid fingerprint falls to the duration
        // rule, e.g. a 182 s query gives a 180 s track 0.70 − 2 × 0.05 = 0.60, and a track 4 s
        // away is dropped.
        val trouvees: List<Pair<Piste, Double>> = CatalogueAcoustid.parEmpreinte(empreinte)?.let { listOf(it to 0.978) }
            ?: CatalogueAcoustid.pistes.mapNotNull { t ->
                val ecart = kotlin.math.abs(t.dureeS - s)
                if (ecart <= 3) t to (0.70 - ecart * 0.05) else null
            }.sortedByDescending { it.second }
        return Reponse.json(buildJsonObject {
            put("status", "ok")
            putJsonArray("results") {
                trouvees.forEach { (t, score) ->
                    addJsonObject {
                        put("id", t.id)
                        put("score", score)
                        if ("recordings" in meta || "recordingids" in meta) putJsonArray("recordings") {
                            t.enregistrements.forEach { e -> add(enregistrement(e, t, meta)) }
                        }
                    }
                }
            }
        }.toString())
    }

    private fun erreur(code: Int, message: String) = Reponse.json(buildJsonObject {
        put("status", "error")
        putJsonObject("error") { put("code", code); put("message", message) }
    }.toString(), 400)

    private fun enregistrement(e: Enregistrement, t: Piste, meta: Set<String>): JsonObject = buildJsonObject {
        put("id", e.id)
        if ("recordingids" in meta && "recordings" !in meta) return@buildJsonObject
        put("title", e.titre)
        put("duration", e.dureeMs / 1000)
        if ("sources" in meta) put("sources", t.sources)
        artistes(e.credits)
        val parutions = Catalogue.parutionsDe(e)
        if ("releasegroups" in meta) putJsonArray("releasegroups") {
            parutions.groupBy { it.groupe }.forEach { (g, ps) ->
                addJsonObject {
                    put("id", g.id)
                    put("title", g.titre)
                    put("type", g.type)
                    if (g.secondaires.isNotEmpty()) putJsonArray("secondarytypes") { g.secondaires.forEach { add(kotlinx.serialization.json.JsonPrimitive(it)) } }
                    // "compress": the group's artists only where they are not the recording's
                    if ("compress" !in meta || g.credits.map { it.artiste } != e.credits.map { it.artiste }) artistes(g.credits)
                    if ("releases" in meta) putJsonArray("releases") { ps.forEach { add(parution(it, e)) } }
                }
            }
        } else if ("releases" in meta) putJsonArray("releases") { parutions.forEach { add(parution(it, e)) } }
    }

    private fun JsonObjectBuilder.artistes(credits: List<Catalogue.Credit>) = putJsonArray("artists") {
        credits.forEach { c ->
            addJsonObject {
                put("id", c.artiste.id)
                put("name", c.nom)
                if (c.jointure.isNotEmpty()) put("joinphrase", c.jointure)
            }
        }
    }

    private fun JsonObjectBuilder.date(d: String) = putJsonObject("date") {
        val parts = d.split('-').mapNotNull { it.toIntOrNull() }
        parts.getOrNull(0)?.let { put("year", it) }
        parts.getOrNull(1)?.let { put("month", it) }
        parts.getOrNull(2)?.let { put("day", it) }
    }

    private fun parution(p: Parution, e: Enregistrement): JsonObject = buildJsonObject {
        put("id", p.id)
        put("title", p.titre)
        put("country", p.pays)
        date(p.date)
        putJsonArray("releaseevents") { addJsonObject { put("country", p.pays); date(p.date) } }
        put("track_count", p.media.sumOf { it.size })
        put("medium_count", p.media.size)
        putJsonArray("mediums") {
            p.media.forEachIndexed { d, pistes ->
                val i = pistes.indexOf(e)
                if (i >= 0) addJsonObject {
                    put("format", p.format)
                    put("position", d + 1)
                    put("track_count", pistes.size)
                    putJsonArray("tracks") {
                        addJsonObject {
                            put("id", p.piste(d + 1, i + 1))
                            put("position", i + 1)
                        }
                    }
                }
            }
        }
    }
}
