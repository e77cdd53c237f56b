package fr.talraria.acemymusic.coeur

/**
 * Plan de rangement : les [deplacements] à effectuer et les titres
 * [laisses] en place.
 */
data class PlanRangement(
    val deplacements: List<Deplacement>,
    val laisses: List<Pair<Long, String>>,
)
