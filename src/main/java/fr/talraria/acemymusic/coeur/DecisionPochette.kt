package fr.talraria.acemymusic.coeur

/**
 * Décision sur l'import d'une pochette : s'il est possible, pourquoi, et
 * s'il remplace une pochette existante.
 */
data class DecisionPochette(
    val possible: Boolean,
    val raison: String,
    val remplace: Boolean = false
)
