package fr.talraria.acemymusic.coeur

import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow

// -------------------------------------------------------------------------------------------------
// Détection des points d'enchaînement. Logique pure sur PCM mono 16 bits : niveaux RMS par 100 ms,
// fin d'intro, début d'outro, énergie d'un intervalle et premier temps.
// =================================================================================================

object PointsEnchainement {
    /** Pas des niveaux RMS, en secondes - les points sont arrondis au dixième de seconde. */
    const val FENETRE_S = 0.100

    /** Écart au corps sous lequel une fenêtre n'est pas encore dans le morceau. */
    const val SOUS_LE_CORPS_DB = -6.0

    /** Tenue d'une entrée audible pour conclure qu'on est dans le morceau. */
    const val TENUE_S = 1.000

    /** Plancher des niveaux, en dB plein échelle. */
    const val PLANCHER_DB = -70.0

    /** Niveaux RMS (dB plein échelle) par fenêtre de [FENETRE_S]. */
    fun niveaux(pcm: ShortArray, fs: Int): DoubleArray {
        // Samples per window, 4410 at 44100 Hz; maxOf(1) avoids a zero window size below 10 Hz.
        val n = maxOf(1, (fs * FENETRE_S).toInt())
        // Trailing samples that don't fill a window are dropped; a signal shorter than one window
        // gives an empty array.
        return DoubleArray(pcm.size / n) { f ->
            var s = 0.0
            val debut = f * n
            for (i in debut until debut + n) {
                val v = pcm[i].toDouble()
                s += v * v
            }
            // Normalised to full scale: an RMS of 3277 gives about 0.1, that is -20 dB.
            val rms = kotlin.math.sqrt(s / n) / 32768.0
            // Silence would give log10(0); it and anything quieter is held at the floor.
            if (rms <= 0.0) PLANCHER_DB else max(PLANCHER_DB, 20 * log10(rms))
        }
    }

    /** Le corps du morceau : médiane des fenêtres audibles - robuste aux coupures brèves. */
    fun corps(niveaux: DoubleArray): Double? {
        // Windows within 1 dB of the floor count as silence; an even count takes the upper median,
        // and all-silent gives null.
        val audibles = niveaux.filter { it > PLANCHER_DB + 1 }.sorted()
        return audibles.takeIf { it.isNotEmpty() }?.get(audibles.size / 2)
    }

    /** Moyenne glissante centrée sur [fenetres] fenêtres (tronquée aux bords). */
    private fun lisse(n: DoubleArray, fenetres: Int) = DoubleArray(n.size) { i ->
        val demi = fenetres / 2
        var s = 0.0
        var c = 0
        for (k in (i - demi).coerceAtLeast(0)..(i + demi).coerceAtMost(n.size - 1)) { s += n[k]; c++ }
        s / c
    }

    /** Fin de l'intro : début des 10 premières fenêtres consécutives au moins au niveau du corps
     *  + [SOUS_LE_CORPS_DB] ; 0 si aucune. */
    fun finIntro(niveaux: DoubleArray, corps: Double): Double {
        val seuil = corps + SOUS_LE_CORPS_DB
        for (i in niveaux.indices) {
            // Ten windows make the one-second hold of TENUE_S; fewer remaining means no intro end.
            if (i + 10 > niveaux.size) break
            if ((i until i + 10).all { niveaux[it] >= seuil }) {
                // Window 37 gives 3.7 s.
                return Math.round(i * FENETRE_S * 10) / 10.0
            }
        }
        return 0.0
    }

    /** Début de l'outro : fin de la dernière fenêtre lissée au moins au niveau du corps
     *  + [SOUS_LE_CORPS_DB], seulement si elle laisse ≥ 1 s avant la fin ; `null` sinon. */
    fun debutOutro(niveaux: DoubleArray, corps: Double): Double? {
        val seuil = corps + SOUS_LE_CORPS_DB
        // One-second smoothing keeps a short dip or peak near the end from moving the outro.
        val dernier = lisse(niveaux, 10).indexOfLast { it >= seuil }
        if (dernier < 0) return null
        // Example: 2000 windows (200 s), last loud smoothed window 1899, gives 190.0, leaving 10
        // s.
        val debut = (dernier + 1) * FENETRE_S
        return if (niveaux.size * FENETRE_S - debut >= 1.0) Math.round(debut * 10) / 10.0 else null
    }

    /** Énergie moyenne de l'intervalle [a, b[ (secondes), en dB relatifs au corps, au dixième. */
    fun energie(niveaux: DoubleArray, corps: Double, a: Double, b: Double): Double {
        val debut = (a / FENETRE_S).toInt().coerceIn(0, niveaux.size)
        val fin = (b / FENETRE_S).toInt().coerceIn(debut, niveaux.size)
        // An empty or reversed interval gives 0.0, the level of the body.
        if (fin <= debut) return 0.0
        // Averaged as power rather than in dB, so loud windows weigh more.
        val moyenne = (debut until fin).sumOf { 10.0.pow(niveaux[it] / 10) } / (fin - debut)
        return Math.round((10 * log10(moyenne) - corps) * 10) / 10.0
    }

    /** Premier temps : phase de la grille des temps qui maximise la somme des attaques, ramenée
     *  à [debutS] et exprimée modulo la période d'un temps, en secondes. */
    fun premierTemps(pcm11025: ShortArray, bpm: Double, debutS: Double): Double? {
        if (bpm <= 0.0) return null
        val e = Tempo.attaques(Tempo.energies(pcm11025))
        // Pas de la courbe d'attaques, en secondes.
        val pas = 0.011609977324263039
        val periode = 60.0 / bpm
        val hop = periode / pas
        // At 120 bpm the period is 0.5 s, about 43 curve steps; at least four beats of curve are
        // required.
        if (e.size < 4 * hop) return null
        var meilleur = 0.0
        var meilleurScore = Double.NEGATIVE_INFINITY
        var phase = 0.0
        // Every quarter step within one period is tried; fractional positions are read by linear
        // interpolation, and t stays below e.size - 1 so e[i + 1] exists.
        while (phase < hop) {
            var somme = 0.0
            var t = phase
            while (t < e.size - 1) {
                val i = t.toInt()
                val f = t - i
                somme += e[i] * (1 - f) + e[i + 1] * f
                t += hop
            }
            // Strict comparison keeps the earliest phase on ties.
            if (somme > meilleurScore) { meilleurScore = somme; meilleur = phase }
            phase += 0.25
        }
        val decalage = (meilleur + 1) * pas
        // Kotlin's % keeps the dividend's sign, so adding the period and taking % again lands in
        // [0, period); rounded to the millisecond.
        return Math.round(((debutS + decalage) % periode + periode) % periode * 1000) / 1000.0
    }
}
