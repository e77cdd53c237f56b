package fr.talraria.acemymusic.coeur.decouvertes

import fr.talraria.acemymusic.coeur.ListesThematiques
import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Catalogue Dogmazic via l'API JSON de play.dogmazic.net : construction des URL
 * de requête et parsing pur des réponses (genres, titres, session, erreurs).
 */
object Dogmazic {

    const val INSCRIPTION = "https://www.dogmazic.net"
    const val LOT = 30
    const val SERVEUR = "https://play.dogmazic.net/server/json.server.php"
    const val VERSION = "6.0.0"

    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    // ── requêtes (URL pures, testables) ───────────────────────────────────

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    /**
     * Only the key is trimmed; session tokens are encoded as given.
     */
    fun urlHandshake(cle: String): String =
        "$SERVEUR?action=handshake&auth=${enc(cle.trim())}&version=$VERSION"

    fun urlGenres(jeton: String): String =
        "$SERVEUR?action=genres&auth=${enc(jeton)}&limit=none"

    /** Hasard musical : un lot aléatoire du genre. */
    fun urlAuHasard(jeton: String, genre: String, limite: Int = LOT): String =
        "$SERVEUR?action=advanced_search&auth=${enc(jeton)}" +
            "&type=song&operator=and" +
            "&rule_1=genre&rule_1_operator=4&rule_1_input=${enc(genre)}" +
            "&random=1&limit=$limite"

    /** Tous les titres d'un genre. */
    fun urlTitresDuGenre(jeton: String, idGenre: String, limite: Int = 200): String =
        "$SERVEUR?action=genre_songs&auth=${enc(jeton)}&filter=${enc(idGenre)}&limit=$limite"

    // ── parsing (pur) ─────────────────────────────────────────────────────

    private fun racine(texte: String?): JsonElement? =
        texte?.let { runCatching { json.parseToJsonElement(it) }.getOrNull() }

    private fun obj(e: JsonElement?): JsonObject? = e as? JsonObject

    /**
     * Blank values count as absent. Numbers come back as their text, so "id": 5 gives "5".
     */
    private fun texte(o: JsonObject?, k: String): String? =
        (o?.get(k) as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }

    /** Champs qui sont soit un {"name":…}, soit une chaîne nue (artist, album, license). */
    private fun nom(o: JsonObject?, k: String): String? {
        val v = o?.get(k)
        return when (v) {
            is JsonObject -> texte(v, "name")
            is JsonPrimitive -> v.contentOrNull?.takeIf { it.isNotBlank() }
            else -> null
        }
    }

    /** Une erreur embarquée dans la réponse ({"error":{…}}). */
    data class Erreur(val code: String, val message: String)

    fun erreur(texte: String): Erreur? {
        val root = obj(racine(texte)) ?: return null
        val err = obj(root["error"]) ?: return null
        return Erreur(texte(err, "errorCode") ?: "?", texte(err, "errorMessage") ?: "erreur")
    }

    /** Jeton de session frais depuis {"auth":…,"session_expire":…}. */
    data class Session(val jeton: String, val expire: String?)

    fun session(texte: String): Session? {
        val root = obj(racine(texte)) ?: return null
        val jeton = texte(root, "auth") ?: return null
        return Session(jeton, texte(root, "session_expire"))
    }

    /** La réponse est soit un tableau nu, soit un objet portant le tableau sous [cle]. */
    private fun liste(texte: String, cle: String): List<JsonObject> {
        // Text that is null or unparseable gives an empty list, and array elements that are not
        // objects are ignored.
        val e = racine(texte) ?: return emptyList()
        return when (e) {
            is JsonArray -> e.mapNotNull { obj(it) }
            is JsonObject -> (e[cle] as? JsonArray)
                ?.mapNotNull { obj(it) } ?: emptyList()
            else -> emptyList()
        }
    }

    data class Genre(val id: String, val nom: String, val titres: Int)

    /** La liste des genres (id, nom, nombre de titres) du serveur. */
    fun genres(texte: String): List<Genre> = liste(texte, "genre").mapNotNull { o ->
        val id = texte(o, "id") ?: return@mapNotNull null
        val nom = texte(o, "name") ?: return@mapNotNull null
        /**
         * A missing or non-numeric count becomes 0, which keeps the genre out of genresProposes.
         */
        val nb = texte(o, "songs")?.toIntOrNull() ?: 0
        Genre(id, nom, nb)
    }

    /** Parse une liste de chansons en [TitreDecouvert] (URL http(s) uniquement). */
    fun titres(texte: String): List<TitreDecouvert> = liste(texte, "song").mapNotNull { o ->
        val id = texte(o, "id") ?: return@mapNotNull null
        // Songs with no id, or with a URL that is not http(s), are skipped entirely.
        val url = texte(o, "url")?.takeIf { it.startsWith("https://") || it.startsWith("http://") }
            ?: return@mapNotNull null
        val genres = (o["genre"] as? JsonArray)
            ?.mapNotNull { g -> (g as? JsonObject)?.let { texte(it, "name") } } ?: emptyList()
        // A song with neither title nor name is skipped. Time "245.7" becomes 245 seconds; a
        // non-numeric time gives null.
        TitreDecouvert(
            id = id,
            titre = texte(o, "title") ?: texte(o, "name") ?: return@mapNotNull null,
            artiste = nom(o, "artist") ?: "",
            album = nom(o, "album"),
            genres = genres,
            dureeS = texte(o, "time")?.toDoubleOrNull()?.toInt(),
            url = url,
            image = texte(o, "art"),
            licence = texte(o, "license") ?: nom(o, "license"),
        )
    }

    /** Genres proposés : d'abord ceux de la bibliothèque (les plus fournis en premier)
     *  connus de Dogmazic, puis les plus grands genres du catalogue, jusqu'à [max]. */
    fun genresProposes(
        bibliotheque: Map<String, Int>,
        catalogue: List<Genre>,
        max: Int = 12,
    ): List<Genre> {
        fun cle(s: String) = ListesThematiques.normaliser(s)
        // Genres with no songs are never proposed. If two names normalise to the same key,
        // associateBy keeps the later one.
        val catParNom = catalogue.filter { it.titres > 0 }.associateBy { cle(it.nom) }
        val favoris = bibliotheque.entries.sortedByDescending { it.value }
            .mapNotNull { catParNom[cle(it.key)] }.distinct()
        // Genre equality covers all fields, so favourites are not listed again. Example: with max
        // = 12 and 3 favourites, at most 9 of the largest remaining genres follow.
        val complement = catalogue.filter { it.titres > 0 && it !in favoris }
            .sortedByDescending { it.titres }
        return (favoris + complement).take(max)
    }
}
