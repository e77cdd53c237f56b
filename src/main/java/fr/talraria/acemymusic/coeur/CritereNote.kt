package fr.talraria.acemymusic.coeur

/**
 * Une ligne de la grille : un critère, son état, son constat, les points
 * obtenus sur le maximum et la règle appliquée.
 */
data class CritereNote(
    val id: String,
    val axe: String,
    val titre: String,
    val etat: String,
    val constat: String?,
    val points: Double?,
    val max: Double?,
    val regle: String?
)
