package fr.talraria.acemymusic.coeur

import kotlin.math.roundToLong
import kotlin.ranges.coerceIn

/**
 * Apprend la latence d'un saut à partir des écarts mesurés avant et après
 * chaque alignement.
 */
class ApprentissageSaut(
    /** La latence apprise, en millisecondes, à soumettre au prochain saut. */
    var latenceMs: Long = LATENCE_INITIALE_MS,
) {

    /**
     * Ce que cet alignement vient d'apprendre : l'écart gagné entre avant et après
     * le saut, plus la durée du saut ramenée à [vitesseEntrant], bornée entre zéro
     * et [LATENCE_MAX_MS].
     */
    fun apprendre(
        saut: CorrectionPhase.Correction.Saut,
        ecartAvantMs: Long,
        ecartApresMs: Long,
        vitesseEntrant: Double,
    ) {
        // Example: a gap of 100 ms before, -20 ms after and a 300 ms jump at speed 1.5 give -120 +
        // 200 = 80 ms. The result replaces the previous latency and is clamped to 0..600.
        latenceMs = (ecartApresMs - ecartAvantMs + saut.fichierMs / vitesseEntrant).roundToLong()
            .coerceIn(0L, LATENCE_MAX_MS)
    }

    companion object {
        /** Latence initiale par défaut. */
        const val LATENCE_INITIALE_MS: Long = 150

        /** Le plafond de la latence apprise. */
        const val LATENCE_MAX_MS: Long = 600
    }
}
