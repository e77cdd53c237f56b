package fr.talraria.acemymusic.coeur

/** Fiche d'une parution. */
data class ParutionFiche(
    val mbid: String,
    val titre: String,
    val date: String,
    val mbidReleaseGroup: String?,
    val label: String? = null,
    val type: String? = null,
    val labelMbid: String? = null,
)
