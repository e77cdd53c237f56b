package fr.talraria.acemymusic.coeur

/** Une parution et l'URL de sa pochette. */
data class ParutionPochette(
    val mbidReleaseGroup: String,
    val titre: String,
    val groupe: String,
    /** Date de parution, ou null si inconnue. */
    val date: String?,
    val url: String,
)
