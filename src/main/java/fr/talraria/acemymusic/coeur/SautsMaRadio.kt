package fr.talraria.acemymusic.coeur

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Garde-fou des sauts « Ma radio » : compte les appuis « suivant » arrivés
 * avant que le morceau suivant soit prêt, et calcule les budgets de
 * transition d'un saut.
 */
class SautsMaRadio {

    /** Appuis suivant en attente de la fin du rechargement de la file. */
    var enAttente = 0
        private set

    /**
     * **Appui suivant.** [suivantPret] vrai → le saut part tout de suite ;
     * faux → l'appui est compté, le saut partira quand la file sera
     * complétée. Retour : vrai si le saut est parti.
     */
    fun appui(suivantPret: Boolean): Boolean {
        if (suivantPret) return true
        // There is no upper bound. Every press made while the next track isn't ready is kept until
        // oublier runs.
        enAttente++
        return false
    }

    /**
     * **File complétée.** Si un appui est en attente et que le suivant est
     * prêt, cet appui est consommé. Retour : vrai si un tir est dû.
     */
    fun fileCompletee(suivantPret: Boolean): Boolean {
        // At most one press is consumed per call, so N pending presses need N completions.
        if (enAttente != 0 && suivantPret) {
            enAttente--
            return true
        }
        return false
    }

    /** Oublie tous les appuis en attente. */
    fun oublier() { enAttente = 0 }

    companion object {
        /** Budgets de transition selon la durée de fondu : sortie = fondu/4
         *  bornée à [300, 1000] ms, montée = fondu/2 bornée à [200, 2500] ms ;
         *  sans durée de fondu positive, 300 ms de sortie et 200 ms de montée. */
        fun saut(dureeFonduMs: Long?, departEntrantMs: Long?): Saut =
            if (dureeFonduMs != null && dureeFonduMs > 0) Saut(
                sortieMs = (dureeFonduMs / 4).coerceIn(SORTIE_MIN_MS, SORTIE_MAX_MS),
                monteeMs = (dureeFonduMs / 2).coerceIn(MONTEE_MS, MONTEE_MAX_MS),
                departEntrantMs = departEntrantMs,
            ) else {
                // Null, zero or negative fade durations land here. With a fade, 2000 ms gives
                // 500/1000, 800 ms gives 300/400, and 12000 ms gives 1000/2500.
                Saut(SORTIE_MIN_MS, MONTEE_MS, departEntrantMs)
            }

        /** Avance visée dans la file ; [aAjouter] donne ce qu'il manque pour
         *  l'atteindre, appuis en attente compris. */
        const val AVANCE = 3
        /**
         * For example, 3 + 2 pending − 4 ahead = 1. The result is never negative.
         */
        fun aAjouter(enAvance: Int, enAttente: Int = 0) = (AVANCE + enAttente - enAvance).coerceAtLeast(0)

        const val SORTIE_MIN_MS = 300L
        const val SORTIE_MAX_MS = 1000L
        const val MONTEE_MS = 200L
        const val MONTEE_MAX_MS = 2500L

        /** Budgets d'un saut, en millisecondes. */
        data class Saut(val sortieMs: Long, val monteeMs: Long, val departEntrantMs: Long?)
    }
}
