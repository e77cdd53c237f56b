package fr.talraria.acemymusic.coeur

/**
 * Coupe une chaîne au milieu.
 */
object EllipseMilieu {

    /** Les points de suspension. */
    const val POINTS = "\u2026"

    /** Garde au plus [garder] caractères, points de suspension compris. */
    fun couper(texte: String, garder: Int): String {
        if (texte.length <= garder) return texte
        // Even zero or less yields the lone ellipsis.
        if (garder <= 1) return POINTS
        val debut = garder / 2
        // One place goes to the ellipsis: garder 6 keeps 3 before, 2 after.
        val fin = garder - 1 - debut
        return texte.take(debut).trimEnd() + POINTS + texte.takeLast(fin)
            .trimStart()
    }
}
