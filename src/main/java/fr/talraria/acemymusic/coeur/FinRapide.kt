package fr.talraria.acemymusic.coeur

import kotlin.math.max

/**
 * Mesure rapide de la fin sur les seules dernières secondes du fichier, avec le même jugement que
 * [FinPrudente.finVraie].
 */
object FinRapide {

    /** Longueur (s) de la fin du fichier lue pour la mesure. */
    const val EXTRAIT_S = 10.0

    /** Durée (s) du fondu de repli. */
    const val FONDU_REPLI_S = 3.0

    /** Départ (en s) de l'extrait à lire pour un morceau de [dureeS] : ses [EXTRAIT_S] dernières
     * secondes, jamais avant le début. */
    fun depart(dureeS: Double): Double = max(0.0, dureeS - EXTRAIT_S)

    /** Fin mesurée dans l'extrait (PCM à 11 025 Hz, lu depuis [departS]), ou null si l'extrait est
     * entièrement silencieux. */
    fun mesurer(pcm: ShortArray, departS: Double): Double? {
        // The rate given here must be the PCM's rate, and finVraie uses its default 0.05 s step;
        // departS keeps the result in file time.
        val env = AnalyseSon.enveloppe(pcm, 11025)
        return FinPrudente.finVraie(env, departS)
    }

    /** Analyse minimale ne portant que la fin [finS] et la durée [dureeS]. */
    fun analyse(finS: Double, dureeS: Double?): AnalyseMorceau =
        AnalyseMorceau(
            0L,
            0L,
            fin = finS,
            duree = dureeS,
        )
}
