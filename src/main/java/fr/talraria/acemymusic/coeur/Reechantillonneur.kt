package fr.talraria.acemymusic.coeur

import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.math.sin

/**
 * Conversion de l'audio PCM16 brut du décodeur vers ce qu'attend l'empreinte acoustique : du mono.
 *
 * Les canaux sont moyennés, puis le signal est ré-échantillonné par un FIR à sinus cardinal
 * fenêtré (Blackman), précalculé sur une table de phases.
 */
object Reechantillonneur {

    private const val COUPURE = 3600.0     // fréquence de coupure du passe-bas, en Hz
    private const val DEMI_LARGEUR = 12    // lobes du sinus cardinal de chaque côté (fenêtre de Blackman)
    private const val PHASES = 256         // résolution de la table des phases

    /** Du mono cadencé à 8000 Hz, passe-bas coupant à [COUPURE]. */
    fun mono8k(pcm: ShortArray, frequence: Int, canaux: Int): ShortArray =
        mono(pcm, frequence, canaux, 8000, COUPURE)

    /**
     * PCM entrelacé → mono cadencé à `cible`, via un FIR à sinus cardinal fenêtré, en ne
     * calculant que les échantillons de sortie.
     * `coupure` = fréquence de coupure du passe-bas, bornée à 0,45 × `frequence`.
     * Si `frequence` vaut déjà `cible`, seule la moyenne des canaux est appliquée.
     */
    fun mono(pcm: ShortArray, frequence: Int, canaux: Int, cible: Int, coupure: Double): ShortArray {
        // A channel count of zero or less falls back to one, so the division never divides by
        // zero.
        val nbCanaux = canaux.coerceAtLeast(1)
        // Trailing samples that do not fill a whole frame are dropped.
        val n = pcm.size / nbCanaux
        val moy = DoubleArray(n) { t ->
            var s = 0.0
            for (c in 0 until nbCanaux) s += pcm[t * nbCanaux + c]
            s / nbCanaux
        }
        if (frequence == cible) return ShortArray(n) { moy[it].toInt().coerceIn(-32768, 32767).toShort() }

        // nombre d'échantillons d'entrée par échantillon de sortie
        val ratio = frequence.toDouble() / cible

        // The cutoff is expressed as a fraction of the input rate, and the 0.45 cap keeps it below
        // Nyquist. At 44100 Hz with a 3600 Hz cutoff, fc is about 0.082.
        val fc = min(coupure, 0.45 * frequence) / frequence
        val bande = 2 * fc

        // The filter grows longer as the band narrows: 12 / 0.163 rounds up to 74, giving 148
        // taps.
        val moitie = ceil(DEMI_LARGEUR / bande).toInt()
        val tailleFiltre = 2 * moitie

        // filtres[p] = h'(m - kFrac(p)) : ce que le coefficient m du polyphase doit multiplier.
        val filtres = Array(PHASES) { p ->
            val frac = p.toDouble() / PHASES
            val h = DoubleArray(tailleFiltre) { i ->
                val m = i - moitie + 1 - frac  // position par rapport à la sortie
                val x = bande * m
                val sinc = if (x == 0.0) 1.0 else sin(PI * x) / (PI * x)
                // fenêtre de Blackman
                val fen = (m / (moitie + 1) + 1) / 2
                val w = if (fen <= 0.0 || fen >= 1.0) 0.0
                        else 0.42 - 0.5 * cos(2 * PI * fen) + 0.08 * cos(4 * PI * fen)
                sinc * w
            }
            // Normalising the taps to a unit sum keeps a constant input at the same level.
            val norme = h.sum()
            DoubleArray(tailleFiltre) { h[it] / norme }
        }

        // The last output falls at or before input n - 1. For example, 44100 samples at ratio
        // 5.5125 give 8000 outputs.
        val nSortie = ((n - 1) / ratio).toInt() + 1
        val sortie = ShortArray(nSortie)
        for (j in 0 until nSortie) {
            val pos = j * ratio
            var lower = floor(pos).toInt()
            var p = ((pos - lower) * PHASES).roundToInt()
            // Rounding can reach PHASES, which is phase 0 of the next input sample.
            if (p == PHASES) { lower++; p = 0 }
            val filtre = filtres[p]
            val i0 = lower - moitie + 1
            var s = 0.0
            for (i in 0 until tailleFiltre) {
                val idx = i0 + i
                // Taps that fall outside the input count as zero.
                if (idx in 0 until n) s += moy[idx] * filtre[i]
            }
            sortie[j] = s.roundToLong().coerceIn(-32768L, 32767L).toShort()
        }
        return sortie
    }

    /** Octets PCM16 little-endian → échantillons 16 bits signés (ignore l'octet restant d'un nombre impair). */
    fun echantillons(octets: ByteArray): ShortArray {
        val n = octets.size / 2
        return ShortArray(n) { i ->
            ((octets[2 * i].toInt() and 0xFF) or (octets[2 * i + 1].toInt() shl 8)).toShort()
        }
    }

}
