package fr.talraria.acemymusic.coeur

import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * La correction de phase décidée d'un écart mesuré entre la sortie locale et l'émetteur : la
 * musique se cale sur la diffusion, pas l'inverse.
 */
object CorrectionPhase {

    /** L'écart au-delà duquel on saute plutôt que de changer de vitesse. */
    const val SEUIL_SAUT_MS = 40L

    /** L'écart toléré sans rien faire. */
    const val TOLERANCE_MS = 20L

    /** L'écart de vitesse appliqué au plus pour rattraper une dérive. */
    const val ECART_VITESSE = 0.04

    /** La durée minimale sur laquelle une correction de vitesse est répartie. */
    const val DUREE_MIN_MS = 250L

    /** Les tentatives avant d'abandonner le calage. */
    const val ESSAIS_MAX = 4

    /** La correction d'un écart [ecartMs] de la sortie locale sur l'émetteur :
     *
     * - **aucune** sous [TOLERANCE_MS].
     * - **vitesse** entre la tolérance et [SEUIL_SAUT_MS] : la cadence varie d'au plus
     *   [ECART_VITESSE], sur au moins [DUREE_MIN_MS].
     * - **saut** au-dessus du seuil : la lecture reprend à la position corrigée de l'écart et de
     *   [latenceSautMs].
     */
    fun de(
        ecartMs: Long,
        vitesseEntrant: Double,
        latenceSautMs: Long = 0,
    ): Correction {
        // ecartMs keeps its sign for the direction; only the magnitude picks the branch.
        val ecart = abs(ecartMs)
        return when {
            // Under 20 ms nothing happens, 20 to 40 inclusive changes speed, and above 40 jumps.
            ecart < TOLERANCE_MS -> Correction.Aucune
            ecart > SEUIL_SAUT_MS -> {
                // A gap of 100 with latency 20 at speed 1.5 gives a jump of 180.
                Correction.Saut(
                    // Ramené à la cadence de l'entrant.
                    ((ecartMs + latenceSautMs) * vitesseEntrant).roundToLong(),
                )
            }
            else -> {
                // The duration is 25 times the gap, so the speed deviation is 0.04. A 30 ms gap
                // gives 750 ms at factor 1.04, and −30 gives 0.96.
                val duree = (ecart / ECART_VITESSE).roundToLong().coerceAtLeast(DUREE_MIN_MS)
                Correction.Vitesse(1.0 + ecartMs.toDouble() / duree, duree)
            }
        }
    }
    sealed interface Correction {
        /** Rien à rattraper. */
        data object Aucune : Correction

        /** Cadence de [facteur] pour [dureeMs] d'écoute : l'écart est résorbé au passage. */
        data class Vitesse(val facteur: Double, val dureeMs: Long) : Correction

        /** Reprise immédiate au [fichierMs]. */
        data class Saut(val fichierMs: Long) : Correction
    }
}
