/*
 * Turns a Spotify data export into liked tracks and playlists: garder picks the library and
 * playlist JSON entries, and lire parses each entry in name order, sending the library file to
 * aimes and every other file to listes. Unparsable JSON becomes null, which both readers turn into
 * an empty list, so a bad file only loses its own content. The JsonElement helpers treat a missing
 * key, a non-primitive and JSON null alike as absent.
 */
package fr.talraria.acemymusic.coeur.importation

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Lecteur Spotify : "Your Library.json" (titres aimés) et playlistN.json
 * (listes).
 */
object LecteurSpotify {
    /**
     * Matches playlist.json or playlist plus digits, either as the whole name or right after a
     * slash, in any case; "Spotify/Playlist1.json" matches, "myplaylist1.json" does not.
     */
    private val PLAYLIST = Regex("""(?:^|/)playlist\d*\.json$""", RegexOption.IGNORE_CASE)
    private val BIBLIOTHEQUE = Regex("""(?:^|/)yourlibrary\.json$""", RegexOption.IGNORE_CASE)

    /** Fichiers d'intérêt : playlistN.json et YourLibrary.json. */
    fun garder(nom: String): Boolean = PLAYLIST.containsMatchIn(nom) || BIBLIOTHEQUE.containsMatchIn(nom)

    // Contenu JSON du fichier, ou null s'il est illisible.
    private fun json(octets: ByteArray): JsonElement? =
        runCatching { Json.parseToJsonElement(SourcesImport.decoder(octets)) }.getOrNull()

    private fun JsonElement?.texte(): String? = (this as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content

    private val JsonElement?.obj: JsonObject? get() = this as? JsonObject

    /**
     * Prefers key a and falls back to b only when a is missing, null or empty; b's value is
     * returned as is, so it may still be empty or null.
     */
    private fun JsonObject.ou(a: String, b: String): String? = this[a].texte()?.takeIf { it.isNotEmpty() } ?: this[b].texte()

    /**
     * Elements of tracks that are not objects, or have no non-empty track name, are dropped before
     * any TitreImporte is built.
     */
    private fun aimes(donnees: JsonElement?): List<TitreImporte> {
        val liste = donnees.obj?.get("tracks") as? JsonArray ?: return emptyList()
        return liste
            .mapNotNull { it.obj }
            .filter { !it["track"].texte().isNullOrEmpty() }
            .map { titreImporte(it["artist"].texte(), it["track"].texte(), it["album"].texte()) }
    }

    /**
     * Playlist items hold their fields in a nested track object; items without it, or whose built
     * titre is empty, give null and listes skips them.
     */
    private fun piste(item: JsonObject): TitreImporte? {
        val t = item["track"].obj ?: return null
        return titreImporte(
            t.ou(
                "artistName",
                "artist",
            ),
            t.ou(
                "trackName",
                "track",
            ),
            t.ou(
                "albumName",
                "album",
            ),
            ajouteLe = item["addedDate"].texte(),
        ).takeIf { it.titre.isNotEmpty() }
    }

    private fun listes(donnees: JsonElement?): List<ListeImportee> {
        val playlists = donnees.obj?.get("playlists") as? JsonArray ?: return emptyList()
        return playlists.mapNotNull { it.obj }.mapNotNull { p ->
            val pistes = (p["items"] as? JsonArray).orEmpty().mapNotNull { it.obj?.let(::piste) }
            // A playlist with no usable track is dropped; a missing or empty name falls back to
            // "Playlist Spotify".
            if (pistes.isEmpty()) null else ListeImportee(p["name"].texte()?.takeIf { it.isNotEmpty() } ?: "Playlist Spotify", pistes)
        }
    }

    fun lire(entrees: List<EntreeExport>): ExportLu? {
        // Empty input gives null rather than an empty export.
        if (entrees.isEmpty()) return null
        val titres = mutableListOf<TitreImporte>()
        val listesImportees = mutableListOf<ListeImportee>()
        // Sorting by name keeps the output order stable whatever order the entries arrive in.
        for (e in entrees.sortedBy { it.nom }) {
            val donnees = json(e.octets)
            // Any entry that does not match the library pattern is read as a playlist file.
            if (BIBLIOTHEQUE.containsMatchIn(e.nom)) titres += aimes(donnees) else listesImportees += listes(donnees)
        }
        return ExportLu("spotify", titres, listesImportees)
    }
}
