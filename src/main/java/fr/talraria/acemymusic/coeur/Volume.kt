package fr.talraria.acemymusic.coeur

import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.tan

/**
 * Normalisation du volume : mesure de sonie ReplayGain 2.0 (réf. -18 LUFS) et calcul du gain
 * applicable, plafonné (par défaut à +12 dB) puis limité par le pic mesuré ([gainApplicable]).
 */
object Volume {

    /** Niveau cible visé, ReplayGain-style. */
    const val CIBLE_LUFS = -18.0

    // --- Analyse EBU R128 (portes + K-weighting) ---

    private const val DECALAGE = -0.691   // constante R128 reliant le LUFS à 10*log10(puissance)
    const val PORTE_ABSOLUE = -70.0  // en dessous : ignoré (silences, fade-in/out)
    const val PORTE_RELATIVE = -10.0 // sous la sonie courante : on ne garde que la section forte

    /** Biquad direct form I, coefficients normalisés (a0 = 1). */
    class Biquad(val b0: Double, val b1: Double, val b2: Double, val a1: Double, val a2: Double)

    /**
     * Filtre de pondération K = pré-filtre « shelf » haute fréquence + filtre passe-haut RLB,
     * dérivés dynamiquement à la fréquence d'échantillonnage (méthode ITU-R BS.1770).
     */
    internal fun filtreK(fs: Int): Pair<Biquad, Biquad> {
        val gainDb = 3.999843853973347
        val fc = 5284.078578647628 // π × fréquence de coupure du shelf
        val q = 0.7071752369554196
        val gainLineaire = 10.0.pow(gainDb / 20)
        /**
         * Coefficients are recomputed from fs, so each returned pair of filters holds only for
         * that sample rate.
         */
        val k = tan(fc / fs)
        val vh = gainLineaire
        val vb = gainLineaire.pow(0.4996667741545416)
        val shelf = Biquad(
            b0 = (vh + vb * k / q + k * k) / (1 + k / q + k * k),
            b1 = 2 * (k * k - vh) / (1 + k / q + k * k),
            b2 = (vh - vb * k / q + k * k) / (1 + k / q + k * k),
            a1 = 2 * (k * k - 1) / (1 + k / q + k * k),
            a2 = (1 - k / q + k * k) / (1 + k / q + k * k),
        )
        val fc2 = 119.8061151453059 // π × fréquence de coupure du passe-haut
        val q2 = 0.5003270373238773
        val k2 = tan(fc2 / fs)
        /**
         * The numerator 1, -2, 1 puts a double zero at DC, so the high-pass removes any constant
         * offset.
         */
        val highpass = Biquad(
            b0 = 1.0, b1 = -2.0, b2 = 1.0,
            a1 = 2 * (k2 * k2 - 1) / (1 + k2 / q2 + k2 * k2),
            a2 = (1 - k2 / q2 + k2 * k2) / (1 + k2 / q2 + k2 * k2),
        )
        return shelf to highpass
    }

    /** Poids d'une voie selon sa position R128 (surround amplifié de ~+1,5 dB, LFE écarté). */
    internal fun ponderation(canal: Int, canaux: Int): Double = when {
        // Layouts of up to 3 channels weigh every channel equally. From 4 channels up, indices
        // above 2 get 1.41, except index 3 of a 6-channel stream.
        canaux <= 3 -> 1.0
        canaux == 6 && canal == 3 -> 0.0 // LFE voie 3 en 5.1 : ignoré par R128
        canal <= 2 -> 1.0
        else -> 1.41
    }

    private fun sonie(puissance: Double): Double = DECALAGE + 10 * log10(puissance)

    /**
     * Mesure la sonie perçue (algorithme R128 / ReplayGain 2.0) du PCM brut entrelacé (16 bits).
     * Renvoie null si le signal est trop court pour une mesure (< 0,4 s) ou si aucun bloc ne
     * franchit les portes. [cibleLufs] est la cible ReplayGain 2.0 (défaut -18 LUFS).
     */
    fun analyser(pcm: ShortArray, canaux: Int, frequence: Int, cibleLufs: Double = CIBLE_LUFS): ResultatVolume? {
        require(canaux >= 1 && frequence > 0) { "canaux et fréquence positifs" }
        // Frames per channel; a trailing partial frame is dropped.
        val totalEch = pcm.size / canaux
        val blocTaille = (frequence * 0.4).toInt()      // bloc Momentary de 400 ms (R128 bloc de porte)
        val pas = blocTaille / 4                        // recouvrement à 75 % (saut de 100 ms)
        // At 44100 Hz a block is 17640 frames and a hop 4410; shorter input returns null.
        if (totalEch < blocTaille || pas <= 0) return null
        val (b1, b2) = filtreK(frequence)
        // Only whole hops are filtered. Leftover frames are scanned for the peak after the loop
        // but add no energy.
        val n = totalEch / pas
        val energie = DoubleArray(n)
        var crete = 0
        for (c in 0 until canaux) {
            val w = ponderation(c, canaux)
            // z1x : entrées du 1er filtre, z2x : ses sorties (entrées du 2e), sx : sorties du 2e
            var s1 = 0.0; var s2 = 0.0; var z11 = 0.0; var z12 = 0.0; var z21 = 0.0; var z22 = 0.0
            // Filter state starts at zero for each channel, so channels are filtered independently
            // while their energies add into the same hop slots.
            for (t in 0 until n * pas) {
                val x = pcm[t * canaux + c]
                // Widened to Int so -32768 yields 32768. The peak counts every channel, including
                // one weighted zero.
                val ax = kotlin.math.abs(x.toInt())
                if (ax > crete) crete = ax
                val f = x / 32768.0
                val o1 = b1.b0 * f + b1.b1 * z11 + b1.b2 * z12 - b1.a1 * z21 - b1.a2 * z22
                val o2 = b2.b0 * o1 + b2.b1 * z21 + b2.b2 * z22 - b2.a1 * s1 - b2.a2 * s2
                // Histories shift only after both outputs are computed; otherwise the current
                // sample would be read back as a past one.
                z12 = z11; z11 = f; z22 = z21; z21 = o1
                s2 = s1; s1 = o2
                val w2 = o2 * o2
                if (w > 0.0) energie[t / pas] += w * w2
            }
        }
        for (t in n * pas * canaux until totalEch * canaux) {
            val ax = kotlin.math.abs(pcm[t].toInt())
            if (ax > crete) crete = ax
        }
        // Each 400 ms block sums four consecutive hops, so 10 hops give 7 overlapping blocks.
        val nBlocs = n - 3
        if (nBlocs <= 0) return null
        // Dividing by the frames per block gives the weighted mean power, summed over channels.
        val blocs = DoubleArray(nBlocs) { i ->
            (energie[i] + energie[i + 1] + energie[i + 2] + energie[i + 3]) / (pas * 4)
        }
        // it > 0 keeps log10 away from a zero-energy block.
        val absolu = blocs.filter { it > 0 && sonie(it) > PORTE_ABSOLUE }
        if (absolu.isEmpty()) return null
        // The relative gate comes from the mean power of the surviving blocks, not the mean of
        // their loudness. A mean at -20 LUFS sets the gate at -30.
        val seuilRelatif = sonie(absolu.average()) + PORTE_RELATIVE
        val garde = absolu.filter { sonie(it) > seuilRelatif }
        if (garde.isEmpty()) return null
        val sDb = sonie(garde.average())
        // The gain is target minus measure, so a track at -23 LUFS gets +5 dB. The peak is 1.0 for
        // a full-scale -32768.
        return ResultatVolume(sDb, cibleLufs - sDb, crete / 32768.0)
    }

    /**
     * Gain REELLEMENT applicable = gain visé, plafonné à [maxDb] (12 dB par défaut) puis limité
     * pour que le pic ne dépasse pas la saturation (pas d'écrêtage).
     */
    fun gainApplicable(gainDb: Double, crete: Double, maxDb: Double = 12.0): Double {
        // Cap first, then the peak limit. A 10 dB gain with peak 0.5 is limited to about 6.02 dB;
        // a zero peak leaves only the cap.
        var g = minOf(gainDb, maxDb)
        if (crete > 0) {
            val limiteBas = -20 * log10(crete) // amener le pic à 0 dBFS au plus
            if (g > limiteBas) g = limiteBas
        }
        return g
    }
}
