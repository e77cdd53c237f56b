package fr.talraria.acemymusic.coeur

/**
 * Limiteur à réduction de gain dynamique : abaisse seulement les passages qui dépassent
 * le plafond, puis revient à 0 dB avec un relâchement lissé.
 */
class LimiteurDoux(frequence: Int, private val seuil: Double = SEUIL) {

    private val relache: Double = 1.0 - Math.exp(-1.0 / (frequence * 0.15))

    var reduction: Double = 1.0
        private set

    /**
     * Renvoie le gain à appliquer à cet instant.
     * [crete] est le niveau de crête du passage courant.
     */
    fun facteur(crete: Double): Double {
        // E.g. crete 1.782 gives 0.5.
        val cible = if (crete > seuil) seuil / crete else 1.0
        // Drops to the target at once, but rises back only by the fraction relache of the gap per
        // call.
        reduction = if (cible < reduction) cible else reduction + (cible - reduction) * relache
        return reduction
    }

    val auRepos: Boolean get() = reduction >= 0.99999

    companion object {
        // Début de l'écrêtage numérique: -1 dBFS.
        const val SEUIL = 0.891
    }
}
