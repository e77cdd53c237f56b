package fr.talraria.acemymusic.coeur

/**
 * Mémoire de reprise des contenus longs : on retient où l'écoute s'était arrêtée
 * pour y revenir ensuite.
 */
object RepriseLongs {

    /** Marge au début et à la fin en deçà de laquelle une position n'est pas gardée. */
    const val MARGE_MS = 30_000L

    /** Intervalle au bout duquel on note la position. */
    const val NOTER_MS = 10_000L

    /** Saut arrière/avant. */
    const val SAUT_MS = 30_000L

    /**
     * Position à garder pour reprendre, ou null si rien n'est à mémoriser : tout début
     * ou toute fin (plus rien à reprendre) ne s'enregistrent pas. Durée inconnue (≤ 0) :
     * on ne retient que le bas.
     */
    fun aGarder(positionMs: Long, dureeMs: Long): Long? = when {
        positionMs < MARGE_MS -> null
        // With a 600_000 ms duration, only positions from 30_000 to 570_000 are kept.
        dureeMs > 0 && positionMs > dureeMs - MARGE_MS -> null
        else -> positionMs
    }

    /** Début de lecture : la position mémorisée si elle est jouable sur cette durée, sinon null. */
    fun reprendreA(gardeeMs: Long?, dureeMs: Long): Long? = gardeeMs?.takeIf { aGarder(it, dureeMs) != null }

    /** Position après un saut de ±30 s, bornée au début et à la fin (laissée à 1 s du bord). */
    fun sauter(positionMs: Long, dureeMs: Long, sens: Int): Long {
        val atteint = (positionMs + sens * SAUT_MS).coerceAtLeast(0L)
        // The end bound is one second before the end, never below 0: a 500 ms duration clamps to
        // 0. With unknown duration only the start is bounded.
        return if (dureeMs > 0) atteint.coerceAtMost((dureeMs - 1_000).coerceAtLeast(0L)) else atteint
    }
}
