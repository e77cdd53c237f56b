package fr.talraria.acemymusic.coeur

/**
 * Source de lecture (radio) : identifiant, nom, groupe et logo éventuel.
 */
data class SourceLecture(
    val id: String,
    val nom: String,
    val groupe: String = "",
    val logo: String? = null,
)
