/*
 * Holds one recording's fields as read-only properties; mbid, dureeS, annee and premiereDate may
 * be null.
 */
package fr.talraria.acemymusic.coeur

data class RecordingFiche(
    val mbid: String?,
    val titre: String,
    val artistes: List<Personne>,
    val dureeS: Int?,
    val isrc: List<String>,
    val annee: Int?,
    val premiereDate: String?,
)
