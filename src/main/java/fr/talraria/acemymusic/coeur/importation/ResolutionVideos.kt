package fr.talraria.acemymusic.coeur.importation

import java.net.URLEncoder
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/** Cache de résolution de VIDÉOS (`idVideo → artiste/titre`). Logique PURE :
 *  construction d'adresse, décision de cache, lecture de réponse et erreurs
 *  ne dépendent d'aucun réseau réel. */
object ResolutionVideos {

    const val INTERVALLE_MS = 500L
    const val OEMBED = "https://www.youtube.com/oembed?format=json&url="
    const val VIDEO = "https://www.youtube.com/watch?v="
    /** Un id vidéo YouTube : 11 caractères alphanumériques, `-`, `_`. */
    val ID_VIDEO = Regex("[A-Za-z0-9_-]{11}")
    /** Un « Introuvable » mis en cache reste valable 30 jours ; une `Trouvee`
     *  est conservée sans limite. */
    const val REESSAI_INTROUVABLE_S = 30L * 24 * 60 * 60

    /** Codes HTTP traités comme une absence de la vidéo (mise en cache). */
    private val INTROUVABLE = setOf(400, 401, 403, 404)

    private val json = Json { ignoreUnknownKeys = true }
    private val SERIALISEUR = MapSerializer(String.serializer(), VideoGardee.serializer())

    /** Adresse oEmbed d'une vidéo : l'URL YouTube est encodée en paramètre. */
    fun adresse(ident: String): String = OEMBED + URLEncoder.encode(VIDEO + ident, "UTF-8")

    /** Décision mise en cache encore valable pour cet id, sinon null (= à résoudre). */
    fun connu(cache: Map<String, VideoGardee>, ident: String, maintenant: Long): Resolution? {
        // An id absent from the cache must be resolved.
        val g = cache[ident] ?: return null
        // A non-empty titre is what marks a found entry, and such an entry is kept with no expiry.
        if (g.titre.isNotEmpty()) return Resolution.Trouvee(g.artiste, g.titre)
        // maintenant and le are in seconds. After 2,592,000 s (30 days), null triggers a new
        // resolution.
        return if (maintenant - g.le < REESSAI_INTROUVABLE_S) Resolution.Introuvable else null
    }

    /** Cache mis à jour avec une décision horodatée (immuable). */
    fun garder(cache: Map<String, VideoGardee>, ident: String, r: Resolution, maintenant: Long):
        Map<String, VideoGardee> {
        val g = when (r) {
            is Resolution.Trouvee -> VideoGardee(r.artiste, r.titre, maintenant)
            is Resolution.Introuvable -> VideoGardee(le = maintenant)
        }
        // Returns a new map and replaces any entry for this id, leaving the given cache unchanged.
        return cache + (ident to g)
    }

    /** Interprète la réponse HTTP oEmbed. 200 → Trouvee (ou Introuvable sans
     *  titre), codes d'absence → Introuvable, 429 → [Ralentir], autre → [ErreurVideo]. */
    fun lireReponse(code: Int, corps: String, retryAfterS: Long? = null): Resolution = when {
        // This is tested first and throws, so a 429 is never cached.
        code == 429 -> throw Ralentir(retryAfterS)
        code in INTROUVABLE -> Resolution.Introuvable
        // Code 0 stands for no network response. Every other unexpected code throws and is not
        // cached.
        code != 200 -> throw ErreurVideo(
            if (code == 0) "réseau absent" else "YouTube a répondu $code")
        else -> {
            // An unparsable or non-object body throws instead of producing Introuvable, so the id
            // stays unresolved and is retried.
            val o = runCatching { json.parseToJsonElement(corps).jsonObject }.getOrNull()
                ?: throw ErreurVideo("réponse oEmbed illisible")
            // Order matters: title first, then author_name. A missing or non-primitive key passes
            // null.
            val (a, t) = TitreVideo.artisteEtTitre(texte(o, "title"), texte(o, "author_name"))
            if (t.isNotEmpty()) Resolution.Trouvee(a, t) else Resolution.Introuvable
        }
    }

    private fun texte(o: JsonObject, k: String): String? =
        (o[k] as? JsonPrimitive)?.content

    /** Décode le cache persisté ; tolérant : un JSON illisible → cache vide. */
    fun decoderCache(texte: String?): Map<String, VideoGardee> {
        if (texte.isNullOrBlank()) return emptyMap()
        // A corrupt cache gives an empty map, so every id is resolved again instead of failing.
        return runCatching { json.decodeFromString(SERIALISEUR, texte) }.getOrDefault(emptyMap())
    }

    fun encoderCache(c: Map<String, VideoGardee>): String =
        json.encodeToString(SERIALISEUR, c)

    /** Échec de résolution non mis en cache (réseau absent, réponse inattendue ou illisible). */
    class ErreurVideo(message: String) : Exception(message)

    /** YouTube a demandé de ralentir (429) ; [attenteS] est l'attente demandée
     *  en secondes, si elle est connue. */
    class Ralentir(val attenteS: Long?) : Exception(
        "YouTube demande de ralentir : réessayez plus tard")
}
