package fr.talraria.acemymusic.coeur

/**
 * Gain de lecture : normalisation d'après la sonie mesurée, et test d'activation du
 * limiteur (crête × gain linéaire > 0.891).
 */
object GainLecture {

    fun normalisationDb(sonie: Double?, cible: Double, plafondBoost: Double = 12.0): Double =
        Sonie.gainDb(sonie, cible, plafondBoost)

    fun limiteurActif(crete: Double?, gainDb: Double): Boolean {
        // A missing, NaN, zero or negative peak never activates the limiter.
        if (crete == null || crete.isNaN() || crete <= 0.0) return false
        return crete * Sonie.lineaire(gainDb) > 0.891
    }
}
