package fr.talraria.acemymusic.coeur

/**
 * Ce que l’on sait d’un morceau pour planifier son enchaînement : la coupe calée,
 * l’analyse retenue si on la possède, l’analyse son, le genre et la fin rapide.
 */
data class PisteEnchainement(
    val coupeMs: Long = 0L,
    val analyse: AnalyseMorceau? = null,
    val son: AnalyseSon.Resultat? = null,
    val genre: String? = null,
    val finRapideS: Double? = null,
)
