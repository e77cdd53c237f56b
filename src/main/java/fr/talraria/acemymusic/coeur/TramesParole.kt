package fr.talraria.acemymusic.coeur

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Profil spectral court terme pour la discrimination parole/musique.
 *
 * STFT avec fenêtre de Hann de 512 échantillons et pas de 256 ; énergie des basses = 20–100 Hz,
 * bande médium = 300–3400 Hz, bande large et centroïde = 50 Hz–5 kHz, niveau en dB relatif
 * à la pleine échelle 16 bits.
 */
class TramesParole(
    /** Durée séparant deux trames, en secondes. */
    val pasS: Double,
    /** Racine de l'énergie 300 Hz–3,4 kHz, une valeur par trame. */
    val medium: DoubleArray,
    /** Racine de l'énergie 50 Hz–5 kHz, une valeur par trame. */
    val large: DoubleArray,
    /** Énergie 20–100 Hz, une valeur par trame. */
    val basses: DoubleArray,
    /** Énergie 300 Hz–3,4 kHz, une valeur par trame. */
    val puissanceMedium: DoubleArray,
    /** Centroïde spectral en Hz, calculé de 50 Hz à 5 kHz. */
    val centroide: DoubleArray,
    /** Niveau moyen de la trame en dB relatif à la pleine échelle (-120 si silence). */
    val niveauDb: DoubleArray,
) {
    val taille: Int get() = medium.size

    companion object {
        const val FENETRE = 512
        const val PAS = 256

        fun calculer(pcm: ShortArray, fs: Int = 11025): TramesParole {
            // 1024 samples give 1 + 512/256 = 3 frames. Fewer than 512 samples give 0 frames and
            // empty arrays.
            val n = if (pcm.size < FENETRE) 0 else 1 + (pcm.size - FENETRE) / PAS
            val fenetre = DoubleArray(FENETRE) { i ->
                0.5 - 0.5 * cos(2.0 * PI * i / (FENETRE - 1))
            }
            // At 11025 Hz a bin is about 21.5 Hz wide: 20–100 Hz maps to bins 1–5, 300–3400 Hz to
            // 14–158, and 50–5000 Hz to 2–232.
            val hr = fs.toDouble() / FENETRE
            fun bin(freqHz: Double) = (freqHz / hr).roundToInt()
            val binBasMin = bin(20.0)
            val binBasMax = bin(100.0)
            val binMediumMin = bin(300.0)
            val binMediumMax = bin(3400.0)
            val binCentroideMin = bin(50.0)
            // The clamp keeps the index inside the positive-frequency half when a low `fs` pushes
            // 5 kHz past Nyquist.
            val binCentroideMax = minOf(bin(5000.0), FENETRE / 2 - 1)
            val medium = DoubleArray(n)
            val large = DoubleArray(n)
            val basses = DoubleArray(n)
            val puissanceMedium = DoubleArray(n)
            val centroide = DoubleArray(n)
            val niveauDb = DoubleArray(n)
            val re = DoubleArray(FENETRE)
            val im = DoubleArray(FENETRE)
            for (t in 0 until n) {
                val debut = t * PAS
                var puissanceTrame = 0.0
                for (i in 0 until FENETRE) {
                    // The level uses raw samples, while the spectrum uses the windowed ones.
                    val v = pcm[debut + i].toDouble()
                    puissanceTrame += v * v
                    re[i] = v * fenetre[i]
                    // `re` and `im` are reused and hold the previous frame's transform, so both
                    // must be reset.
                    im[i] = 0.0
                }
                Fourier.transformer(re, im)
                var e20 = 0.0
                for (k in binBasMin..binBasMax) e20 += re[k] * re[k] + im[k] * im[k]
                var e100 = 0.0
                for (k in binMediumMin..binMediumMax) e100 += re[k] * re[k] + im[k] * im[k]
                var e5 = 0.0
                var centreGrandeFreq = 0.0
                for (k in binCentroideMin..binCentroideMax) {
                    val e = re[k] * re[k] + im[k] * im[k]
                    e5 += e
                    centreGrandeFreq += e * k * hr
                }
                medium[t] = sqrt(e100)
                large[t] = sqrt(e5)
                basses[t] = e20
                puissanceMedium[t] = e100
                centroide[t] = if (e5 > 0.0) centreGrandeFreq / e5 else 0.0
                niveauDb[t] = if (puissanceTrame <= 0.0) {
                    -120.0
                } else {
                    // Mean square relative to full scale squared: a steady amplitude of 3277 gives
                    // about -20 dB. An all-zero frame gets -120 instead of minus infinity.
                    10.0 * log10((puissanceTrame / FENETRE) / (32768.0 * 32768.0))
                }
            }
            // Step in seconds: 256 / 11025 ≈ 23.2 ms.
            return TramesParole(PAS.toDouble() / fs, medium, large, basses, puissanceMedium, centroide, niveauDb)
        }
    }
}
