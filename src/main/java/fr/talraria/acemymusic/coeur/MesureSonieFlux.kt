package fr.talraria.acemymusic.coeur

/**
 * Accumulation incrémentale de la sonie sur un flux PCM, frame par frame : pas de 100 ms,
 * composés en blocs glissants de 400 ms.
 */
class MesureSonieFlux(
    /** Fréquence d'échantillonnage du flux (Hz). */
    val frequence: Int,
    /** Canaux entrelacés (1 = mono, 2 = stéréo). */
    val canaux: Int,
) {
    private val shelves = Volume.filtreK(frequence)
    private val ponderations = DoubleArray(canaux) { Volume.ponderation(it, canaux) }
    // État des filtres par canal : x1, x2, y1, y2 du premier, puis du second.
    private val etat = Array(canaux) { DoubleArray(8) }

    /**
     * At 48000 Hz a step is 4800 frames. Below 10 Hz the step is clamped to 1 frame.
     */
    private val pas = maxOf(1, frequence / 10) // pas de 100 ms
    private var dansPas = 0
    /**
     * This is a ring buffer indexed by nPas % 4, so the last four 100 ms steps make up the current
     * 400 ms block.
     */
    private val sommes = DoubleArray(4) // somme pondérée de chacun des 4 derniers pas
    private var nPas = 0
    private var somme = 0.0

    /** Sonie du DERNIER bloc de 400 ms bouclé ; `-Infinity` au silence.
     *  Valeur précédente si aucun nouveau bloc. */
    var dernierBloc: Double = Double.NEGATIVE_INFINITY
        private set

    /**
     * Accumule la frame `[base, base+canaux)` d'un PCM court entrelacé ; `true` à la clôture
     * d'un bloc de 400 ms — auquel cas [dernierBloc] porte sa sonie. Les pas de 100 ms se
     * composent en blocs glissants de 4 (recouvrement à 75 %).
     */
    fun frame(pcm: ShortArray, base: Int): Boolean {
        val (sh1, sh2) = shelves
        for (c in 0 until canaux) {
            val s = etat[c]
            // A 16-bit sample is scaled to [-1, 1) before filtering.
            var x = pcm[base + c] / 32768.0
            var y = sh1.b0 * x + sh1.b1 * s[0] + sh1.b2 * s[1] - sh1.a1 * s[2] - sh1.a2 * s[3]
            s[1] = s[0]; s[0] = x; s[3] = s[2]; s[2] = y
            x = y
            y = sh2.b0 * x + sh2.b1 * s[4] + sh2.b2 * s[5] - sh2.a1 * s[6] - sh2.a2 * s[7]
            s[5] = s[4]; s[4] = x; s[7] = s[6]; s[6] = y
            somme += ponderations[c] * y * y
        }
        // Past the first four steps, this returns true once every 100 ms.
        if (++dansPas < pas) return false
        sommes[nPas % 4] = somme
        nPas++
        dansPas = 0
        somme = 0.0
        if (nPas < 4) return false
        // This is the mean square per frame over 4 × pas frames, for example 19200 frames at 48
        // kHz.
        val moyenne = sommes.sum() / (pas * 4)
        // A zero mean gives -Infinity instead of taking the log of zero.
        dernierBloc = if (moyenne > 0.0) Sonie.sonie(moyenne) else Double.NEGATIVE_INFINITY
        return true
    }
}
