package fr.talraria.acemymusic.coeur.decouvertes

import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * Source « Netlabels » via l'Internet Archive (collection `netlabels`).
 *
 * Stratégie : on interroge l'advancedsearch (collection:netlabels AND subject:"<tag>") et
 * on tire un sous-ensemble d'items au hasard, puis on en retire les MP3 via l'API metadata.
 */
object ArchiveNetlabels {

    /** Endpoint advancedsearch.php de l'Archive. */
    const val RECHERCHE = "https://archive.org/advancedsearch.php"

    /** Combien d'albums on tire au hasard parmi les items tagués. */
    const val ALBUMS_PAR_TIRAGE = 4

    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    // ---- URL ----
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    /**
     * URL pour récupérer la liste d'identifiers d'albums taggés `tag`,
     * dans l'ordre aléatoire de l'Archive. `n` = combien on en demande.
     */
    fun urlAlbumsAuHasard(tag: String, n: Int = ALBUMS_PAR_TIRAGE): String =
        "https://archive.org/advancedsearch.php" +
            "?q=" + enc("collection:netlabels AND subject:\"${tag.replace("_", " ").replace("\"", "")}\"") +
            "&fl%5B%5D=identifier&rows=$n&sort%5B%5D=random&output=json"

    /** URL métadata d'un item (album ou label). */
    fun urlAlbum(id: String): String = "https://archive.org/metadata/${enc(id)}"

    // ---- parse search ----
    /**
     * Récupère les identifiers d'albums de la réponse : `response.docs[*].identifier`.
     */
    fun albums(texte: String?): List<String> = runCatching {
        // A null or empty body fails to parse, and a missing "response" or "docs" makes the !!
        // throw; runCatching turns every such case into an empty list.
        val racine = json.parseToJsonElement(texte.orEmpty()).jsonObject
        val docs = racine["response"]!!.jsonObject["docs"]!!.jsonArray
        // Entries that are not objects, or whose identifier is missing or blank, are skipped.
        docs.mapNotNull { elem -> (elem as? JsonObject)?.texte("identifier") }
    }.getOrDefault(emptyList())

    /**
     * Extrait les MP3 d'un album Archive.org à partir de la réponse `metadata`. On privilégie
     * le format "VBR MP3" ; on tombe sur n'importe quel MP3 si absent. Les autres formats
     * sont ignorés.
     */
    fun titres(id: String, texte: String?): List<TitreDecouvert> {
        // Invalid JSON or a root that is not an object yields no tracks.
        val racine = runCatching { json.parseToJsonElement(texte.orEmpty()).jsonObject }.getOrNull()
            ?: return emptyList()
        val metadata = racine["metadata"] as? JsonObject
        val files = (racine["files"] as? JsonArray)?.filterIsInstance<JsonObject>() ?: emptyList()
        // An exact "VBR MP3" match wins. Only when none exists do we fall back to any format
        // containing "MP3", and that check is case-sensitive.
        val mp3Vbr = files.filter { it.texte("format") == "VBR MP3" }
        val mp3 = mp3Vbr.ifEmpty { files.filter { it.texte("format")?.contains("MP3") == true } }
        val artisteAlbum = metadata?.texte("title")
        val pochette = "https://archive.org/services/img/${enc(id)}"
        return mp3.mapNotNull { f ->
            val nom = f.texte("name") ?: return@mapNotNull null
            // Each path segment is encoded on its own. URLEncoder turns spaces into "+", which is
            // wrong in a path, so "cd 1/a b.mp3" becomes "cd%201/a%20b.mp3".
            val url = "https://archive.org/download/${enc(id)}/" +
                // Preserve les Slash et encode chaque segment.
                nom.split('/').joinToString("/") { enc(it).replace("+", "%20") }
            TitreDecouvert(
                id = "$id/$nom",
                titre = f.texte("title") ?: nom.substringAfterLast('/').substringBeforeLast('.'),
                artiste = f.texte("artist") ?: f.texte("creator") ?: metadata?.texte("creator") ?: "",
                album = artisteAlbum,
                genres = emptyList(),
                dureeS = f.texte("length")?.toDoubleOrNull()?.toInt(),
                url = url,
                image = pochette,
                licence = Licences.courte(metadata?.texte("licenseurl")),
                source = SourceDecouverte.ARCHIVE,
            )
        }
    }

    /**
     * Blank values count as absent, so the ?: fallback chains move on to the next field.
     */
    private fun JsonObject.texte(k: String): String? = when (val e = this[k]) {
        is JsonPrimitive -> e.contentOrNull?.takeIf { it.isNotBlank() }
        // Certains champs Archive.org (creator/title répétés) arrivent en JsonArray.
        is JsonArray -> (e.firstOrNull() as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
        else -> null
    }
}
