package fr.talraria.contrat.mymusic1

import kotlin.ranges.coerceIn

/**
 * Rampe de volume du relais audio, montante (fondu entrant) ou descendante (fondu sortant).
 * Le temps est passé en paramètre pour que ça se teste sans l'attendre.
 */
internal class Fondu(
    val dureeMs: Int,
    val montant: Boolean,
    val departMs: Long = 0L,
) {
    /** Volume applicable maintenant, entre 0f et 1f. */
    fun volume(maintenantMs: Long): Float {
        // A zero or negative duration jumps straight to the end volume, which also avoids dividing
        // by zero.
        if (dureeMs <= 0) return if (montant) 1f else 0f
        // For example, 750 ms into a 1500 ms ramp gives 0.5; the clamp holds 0 before the start
        // and 1 after the end.
        val progression = ((maintenantMs - departMs).toFloat() / dureeMs).coerceIn(0f, 1f)
        return if (montant) progression else 1f - progression
    }

    /** Vrai une fois la rampe parcourue entièrement. */
    fun termine(maintenantMs: Long): Boolean = (maintenantMs - departMs) >= dureeMs
}
