/*
 * Holds one YouTube result; artiste joins the artist names, each passed through
 * Nettoyage.sansTopic, with commas.
 */
package fr.talraria.acemymusic.coeur

data class CandidatYouTube(
    val videoId: String,
    val titre: String,
    val artistes: List<String>,
    val dureeS: Int? = null,
    val piste: Boolean = false,
    val pochette: String? = null,
    val officiel: Boolean = false,
    val album: String? = null,
) {
    val artiste: String get() = artistes.joinToString(", ") { Nettoyage.sansTopic(it) }
}
