package fr.talraria.acemymusic.coeur

/**
 * Les étiquettes d'un enregistrement.
 */
data class EmpreinteTags(
    val mbid: String,
    val score: Int,
    val titre: String? = null,
    val artiste: String? = null,
    val duree: Int? = null,
    /** Probabilité que l'enregistrement appartienne au morceau, si elle a été jugée. */
    val probabiliteAlbum: Int? = null,
)
