package fr.talraria.acemymusic.coeur

/**
 * Reprise où l'on s'était arrêté.
 *
 * On garde le dernier arrêt — morceau, position et instant — et on le rend à
 * [reprendre] s'il date de moins de [delaiS] secondes (300 s par défaut).
 * Mémoire de session seulement. Reprendre consomme la mémoire : deux reprises
 * d'affilée ne se doublent pas.
 */
class RepriseAttente(
    private val delaiS: Double = DELAI_REPRISE_S,
) {
    data class Arret(val morceau: String, val positionS: Double, val finS: Double)

    private var dernier: Arret? = null

    fun noter(morceau: String?, positionS: Double, maintenantS: Double) {
        // A null track clears any stored stop.
        dernier = morceau?.let {
            Arret(it, positionS.coerceAtLeast(0.0), maintenantS)
        }
    }

    fun oublier() { dernier = null }

    /**
     * Le dernier arrêt s'il date de moins de [delaiS] secondes, sinon null.
     * Le bornage de la position à la durée du morceau relève de l'appelant.
     */
    fun reprendre(maintenantS: Double): Arret? {
        val due = dernier ?: return null
        // The memory is cleared before the age check, so an expired stop is consumed too.
        dernier = null
        // The elapsed time must fall in [0, delaiS), so a clock that goes backwards gives no
        // resumption. For example, a stop at 100 s and now at 350 s leaves 250 < 300, so it is
        // resumed.
        val reprise = maintenantS - due.finS in 0.0..<delaiS
        return due.takeIf { reprise }
    }

    companion object {
        /** Délai de reprise par défaut, en secondes. */
        const val DELAI_REPRISE_S = 300.0

        /** Marge gardée avant la fin du morceau, en secondes. */
        const val MARGE_FIN_S = 10.0

        /**
         * Position reprise bornée à la fin du morceau moins [MARGE_FIN_S],
         * jamais négative.
         */
        fun positionBornee(positionS: Double, dureeS: Double?): Double {
            val reprise = positionS.coerceAtLeast(0.0)
            return if (dureeS != null && dureeS > 0) {
                // For an 8 s track, max(0, -2) = 0, so the position becomes 0.
                minOf(reprise, maxOf(0.0, dureeS - MARGE_FIN_S))
            } else {
                reprise
            }
        }

        /**
         * Le morceau repris passe devant les autres morceaux de la liste,
         * sans y figurer deux fois.
         */
        fun ordonner(liste: List<String>, repris: String?): List<String> =
            repris?.let { listOf(it) + liste.filter { chemin -> chemin != it } } ?: liste
    }
}
