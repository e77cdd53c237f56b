package fr.talraria.acemymusic.coeur

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Les huit mesures extraites d'une même fenêtre.
 */
data class MesuresParole(
    val debutS: Double,          // instant de début de la fenêtre (s)
    val modulation: Double,      // part d'énergie entre 3 et 8 Hz (débit syllabique)
    val profondeur: Double,      // écart-type / moyenne de l'enveloppe
    val pulsation: Double,       // force de l'auto-corrélation de l'enveloppe
    val basses: Double,          // rapport des basses à la puissance du médium
    val creux: Double,           // fraction d'échantillons < 35 % de la moyenne
    val centroide: Double,       // centroïde médian de la fenêtre
    val niveauDb: Double,        // niveau de la fenêtre (dB)
) {
    companion object {
        /** Longueur d'une fenêtre, en trames. */
        const val LONGUEUR = 108
        /** Pas entre deux fenêtres successives, en trames. */
        const val SAUT = LONGUEUR / 5
        /** Un échantillon sous 35 % de la moyenne compte comme creux d'amplitude. */
        private const val CREUX_RELATIF = 0.35
        // Bandes analysées : modulation de 0,5 à 16 Hz par pas de 0,25 Hz, syllabes de 3 à 8 Hz ;
        // la pulsation se cherche pour des retards de 0,3 à 1,0 s.
        private const val F_MIN_HZ = 0.5
        private const val F_MAX_HZ = 16.0
        private const val F_PAS_HZ = 0.25
        private const val SYLLABES_MIN_HZ = 3.0
        private const val SYLLABES_MAX_HZ = 8.0
        private const val LAG_MIN_S = 0.3
        private const val LAG_MAX_S = 1.0

        /** Mesure toutes les fenêtres du corpus. */
        fun fenetres(t: TramesParole): List<MesuresParole> {
            // Fewer frames than one window yields no measurement at all.
            if (t.taille < LONGUEUR) return emptyList()
            // Starts advance by SAUT = 21 (108/5 truncated); frames after the last full window are
            // ignored, e.g. 200 frames give starts 0 to 84, leaving frames 192 to 199 unused.
            return (0..t.taille - LONGUEUR step SAUT).map { debut -> mesurer(t, debut) }
        }

        private fun mesurer(t: TramesParole, debut: Int): MesuresParole {
            val fin = debut + LONGUEUR
            val medium = t.medium
            val large = t.large

            val moyenne = medium.copyOfRange(debut, fin).average()
            var variance = 0.0
            medium.copyOfRange(debut, fin).forEach { variance += (it - moyenne) * (it - moyenne) }
            // Population deviation: divides by the window length, not length minus one.
            val ecartType = sqrt(variance / LONGUEUR)

            var basses = 0.0
            for (i in debut until fin) basses += t.basses[i]

            var energie = 0.0          // énergie du registre médium (dénominatrice des basses)
            for (i in debut until fin) energie += t.puissanceMedium[i]

            val moyenneLarge = large.copyOfRange(debut, fin).average()

            return MesuresParole(
                debutS = debut * t.pasS,
                modulation = modulationSyllabique(medium.copyOfRange(debut, fin), t.pasS),
                profondeur = if (moyenne > 0) ecartType / moyenne else 0.0,
                pulsation = pulsation(large.copyOfRange(debut, fin), t.pasS),
                basses = if (energie > 0) basses / energie else 0.0,
                creux = large.copyOfRange(debut, fin).count { it < CREUX_RELATIF * moyenneLarge }
                    .toDouble() / LONGUEUR,
                // Médiane des centroïdes des trames de la fenêtre.
                centroide = t.centroide.sliceArray(debut until fin).sorted()[LONGUEUR / 2].toDouble(),
                niveauDb = 10 * log10((0 until LONGUEUR).sumOf { 10.0.pow(t.niveauDb[debut + it] / 10.0) }
                    .div(LONGUEUR).coerceAtLeast(1e-12)),
            )
        }

        /**
         * Part de l'énergie de l'enveloppe entre 3 et 8 Hz, par transformée de Fourier discrète
         * directe de 0,5 à 16 Hz.
         */
        internal fun modulationSyllabique(env: DoubleArray, pasS: Double): Double {
            val n = env.size
            val moyenne = env.average()
            // Fenêtre de Hann.
            val x = DoubleArray(n) { i -> (env[i] - moyenne) * (0.5 - 0.5 * cos(2 * PI * i / (n - 1))) }

            var total = 0.0
            var syllabes = 0.0
            var f = F_MIN_HZ
            // 0.25 is exact in binary, so f hits 16.0 and 3.0 to 8.0 exactly: 63 bins, 21 of them
            // syllabic.
            while (f <= F_MAX_HZ) {
                val omega = 2 * PI * f * pasS
                var re = 0.0
                var im = 0.0
                for (i in 0 until n) {
                    re += x[i] * cos(omega * i)
                    im -= x[i] * sin(omega * i)
                }
                val puissance = re * re + im * im
                total += puissance
                if (f in SYLLABES_MIN_HZ..SYLLABES_MAX_HZ) syllabes += puissance
                f += F_PAS_HZ
            }
            return if (total > 0) syllabes / total else 0.0
        }

        /**
         * Maximum de l'auto-corrélation normalisée de l'enveloppe pour des retards
         * de 0,3 à 1,0 s.
         */
        internal fun pulsation(env: DoubleArray, pasS: Double): Double {
            val n = env.size
            val moyenne = env.average()
            val x = DoubleArray(n) { env[it] - moyenne }
            var energie = 0.0
            for (v in x) energie += v * v
            // A constant envelope gives 0 instead of dividing by zero.
            if (energie <= 0) return 0.0
            val lagMin = Math.round(LAG_MIN_S / pasS).toInt()
            // At least 8 products per lag; if lagMin exceeds lagMax the loop is empty and 0 is
            // returned.
            val lagMax = Math.round(LAG_MAX_S / pasS).toInt().coerceAtMost(n - 8)
            var meilleur = 0.0
            for (lag in lagMin..lagMax) {
                var c = 0.0
                for (i in 0 until n - lag) c += x[i] * x[i + lag]
                // n/(n-lag) makes up for the shorter overlap; negative correlations never beat the
                // initial 0.
                meilleur = maxOf(meilleur, c / energie * n / (n - lag))
            }
            return meilleur
        }
    }
}
