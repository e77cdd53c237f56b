package fr.talraria.acemymusic.coeur

/**
 * Comparaison numérique de versions, composant par composant. Composants absents ou non
 * numériques comptés 0.
 */
object Versions {

    /** > 0 si [a] > [b], 0 si égales, < 0 si [a] < [b]. */
    fun comparer(a: String, b: String): Int {
        val ca = a.split(*charArrayOf()).map { it.toIntOrNull() ?: 0 }
        val cb = b.split(*charArrayOf()).map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(ca.size, cb.size)) {
            val d = (ca.getOrElse(i) { 0 }) - (cb.getOrElse(i) { 0 })
            if (d != 0) return d
        }
        return 0
    }
}
