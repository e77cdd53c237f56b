/*
 * Holds a Lidarr album projection and derives a compilation flag and a display label from its
 * fields.
 */
package fr.talraria.acemymusic.coeur

import kotlinx.serialization.json.JsonObject

/**
 * Projection d'un album Lidarr. Le [brut] d'origine est conservé intact.
 */
data class AlbumLidarr(
    val mbid: String,
    val titre: String,
    val artiste: String,
    val mbidArtiste: String,
    val type: String? = null,
    val secondaires: List<String> = emptyList(),
    val annee: Int? = null,
    val brut: JsonObject = JsonObject(emptyMap())
) {
    /**
     * True when the main type or any secondary type equals "Compilation", ignoring case; a null
     * type just fails the first test.
     */
    val compilation: Boolean get() =
        type.equals("Compilation", ignoreCase = true) ||
            secondaires.any { it.equals("Compilation", ignoreCase = true) }

    val libelle: String get() {
        // Joins the non-null type and year, e.g. type "Album" and year 1999 give "Album 1999"; if
        // both are null, the label falls back to "album".
        val genre = listOfNotNull(type, annee?.toString()).joinToString(" ").ifEmpty { "album" }
        return "$titre · $genre · $artiste"
    }
}
