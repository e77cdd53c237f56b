// Stand-in, not the app's code: ListenBrainz's API (https://api.listenbrainz.org/1/): validate-token and
// submit-listens for the accounts below, keeping the listens each token sent (readable back through
// /1/user/{name}/listens, as on the service).
package stubs

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

object ListenBrainzFactice : ServiceFactice {
    override val hotes = setOf("api.listenbrainz.org")

    /** The user tokens the service knows, and the account of each. */
    val COMPTES = mapOf(
        "6f1c2b4e-8d3a-4f57-9e21-0c7d5a9b3e18" to "melomane_essai",
        "0b4d5ddc-1d1c-4c1c-9d3c-5f2c1f8f9a10" to "autre_ecouteur",
    )

    /** The token that tests type in Réglages › Clés. */
    val JETON = COMPTES.keys.first()

    private val recues = ConcurrentHashMap<String, CopyOnWriteArrayList<JsonObject>>()

    /** The listens that [jeton] sent and the service kept (type import or single), in the order received. */
    fun ecoutes(jeton: String): List<JsonObject> = recues[jeton].orEmpty().toList()

    override fun repondre(r: Requete): Reponse? = when {
        r.chemin == "/1/validate-token" -> valider(r)
        r.chemin == "/1/submit-listens" -> if (r.methode == "POST") soumettre(r) else erreur(405, "The method is not allowed for the requested URL.")
        r.chemin.startsWith("/1/user/") && r.chemin.endsWith("/listens") -> lire(r.cheminDecode.removePrefix("/1/user/").removeSuffix("/listens"))
        else -> null
    }

    private fun erreur(code: Int, message: String) = Reponse.json(buildJsonObject { put("code", code); put("error", message) }.toString(), code)

    private fun jeton(r: Requete): String? =
        r.entete("Authorization")?.trim()?.let { Regex("^Token\\s+(\\S+)$", RegexOption.IGNORE_CASE).matchEntire(it)?.groupValues?.get(1) }
            ?: r.param("token")

    private fun valider(r: Requete): Reponse {
        val jeton = jeton(r) ?: return erreur(400, "You need to provide an Authorization token.")
        val compte = COMPTES[jeton]
        return Reponse.json(buildJsonObject {
            put("code", 200)
            put("message", if (compte != null) "Token valid." else "Token invalid.")
            put("valid", compte != null)
            if (compte != null) put("user_name", compte)
        }.toString())
    }

    private fun texte(o: JsonObject?, cle: String): String? = (o?.get(cle) as? JsonPrimitive)?.takeIf { it.isString }?.content

    /** Why the payload is refused, as the service words it; null if it is good. */
    private fun refus(corps: JsonElement?): String? {
        val o = corps as? JsonObject ?: return "Invalid JSON document submitted."
        val type = texte(o, "listen_type") ?: return "JSON document must contain listen_type"
        if (type !in setOf("single", "playing_now", "import")) return "JSON document must contain a valid listen_type key."
        val ecoutes = o["payload"] as? JsonArray ?: return "JSON document must contain payload"
        if (ecoutes.isEmpty()) return "JSON document does not contain any listens"
        if (type != "import" && ecoutes.size != 1) return "JSON document should contain exactly one listen for listen_type $type"
        if (ecoutes.size > 1000) return "Too many listens. You may not submit more than 1000 listens at once."
        for (e in ecoutes) {
            val l = e as? JsonObject ?: return "Listen must be a JSON object."
            val meta = l["track_metadata"] as? JsonObject ?: return "JSON document must contain track_metadata"
            if (texte(meta, "artist_name").isNullOrBlank()) return "JSON document does not contain required track_metadata.artist_name."
            if (texte(meta, "track_name").isNullOrBlank()) return "JSON document does not contain required track_metadata.track_name."
            if (type != "playing_now") {
                val quand = (l["listened_at"] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull
                    ?: return "JSON document must contain the key listened_at at the top level."
                if (quand < 1_033_430_400L) return "Value for key listened_at is too low. listened_at timestamp should be greater than 1033430400 (2002-10-01 00:00:00 UTC)."
            }
        }
        return null
    }

    private fun soumettre(r: Requete): Reponse {
        val jeton = jeton(r) ?: return erreur(401, "You need to provide an Authorization header.")
        if (jeton !in COMPTES) return erreur(401, "Invalid authorization token.")
        val corps = runCatching { Json.parseToJsonElement(r.corpsTexte()) }.getOrNull()
        refus(corps)?.let { return erreur(400, it) }
        val o = corps as JsonObject
        // Playing-now listens are dropped here, whereas ListenBrainz keeps the latest one and
        // shows it at /1/user/{name}/playing-now.
        if ((o["listen_type"] as JsonPrimitive).content != "playing_now") {
            recues.getOrPut(jeton) { CopyOnWriteArrayList() }.addAll((o["payload"] as JsonArray).map { it as JsonObject })
        }
        return Reponse.json("""{"status":"ok"}""")
    }

    /**
     * Every kept listen is returned, the newest first, with the count, min_ts and max_ts
     * parameters ignored, unlike ListenBrainz, which returns 25 listens by default.
     */
    private fun lire(compte: String): Reponse {
        val jeton = COMPTES.entries.firstOrNull { it.value == compte }?.key ?: return erreur(404, "Cannot find user: $compte")
        val ecoutes = ecoutes(jeton).sortedByDescending { (it["listened_at"] as? JsonPrimitive)?.longOrNull ?: 0L }
        return Reponse.json(buildJsonObject {
            putJsonObject("payload") {
                put("count", ecoutes.size)
                put("user_id", compte)
                putJsonArray("listens") { ecoutes.forEach { add(it) } }
            }
        }.toString())
    }
}
