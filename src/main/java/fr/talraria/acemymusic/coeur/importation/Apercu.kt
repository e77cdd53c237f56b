package fr.talraria.acemymusic.coeur.importation

/** Ce qu'un import s'apprête à faire. */
data class Apercu(
    val exports: List<ApercuExport>,
    val aResoudre: Int,
    val videos: Int,
    val ignores: List<String>,
)
