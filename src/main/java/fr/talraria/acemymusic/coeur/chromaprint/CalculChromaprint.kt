package fr.talraria.acemymusic.coeur.chromaprint

/**
 * Empreinte acoustique **en flux** : on l'alimente bloc par bloc
 * pendant que le décodage avance. L'empreinte est calculée à partir
 * du DÉBUT du titre.
 *
 * Au-delà de `dureeMaxS` secondes, la suite est ignorée.
 */
class CalculChromaprint(
    val frequence: Int,
    val canaux: Int,
    dureeMaxS: Int = DUREE_MAX_S,
) {
    private val conversion = ReechantillonneurFpcalc(frequence, canaux)
    private val noyau = NoyauChromaprint()
    /**
     * Limit counted in mono samples at 11025 Hz: 120 s gives 1,323,000. A Long keeps large
     * durations from overflowing.
     */
    private val limite = dureeMaxS * 11025L
    private var produits = 0L
    private var fini = false

    /** Faut-il encore alimenter ? (faux une fois la durée maximale atteinte
     *  ou le calcul terminé) */
    val besoinDeDonnees: Boolean get() = produits < limite && !fini

    /** Alimente un bloc PCM16 entrelacé du décodeur. */
    fun alimenter(pcm: ShortArray, debut: Int = 0, trames: Int = (pcm.size - debut) / canaux) {
        if (!besoinDeDonnees) return
        // Checked after the early return, so an out-of-range block is ignored rather than rejected
        // once feeding is over.
        require(debut >= 0 && canaux * trames + debut <= pcm.size) { "bloc hors du tableau" }
        conversion.alimenter(pcm, debut, trames, ::recevoir)
    }

    private fun recevoir(mono: ShortArray, n: Int) {
        // Truncates the last block so produits never passes limite: with 100 samples left and n =
        // 256, only 100 are fed.
        val utile = minOf(n.toLong(), limite - produits).toInt()
        if (utile <= 0) return
        noyau.alimenter(mono, 0, utile)
        produits += utile
    }

    /**
     * Finalise (traîne du rééchantillonneur) et renvoie l'empreinte. La
     * finalisation n'a lieu qu'au premier appel.
     *
     * @param finDuFichier faux si on s'arrête avant la fin du titre : le
     *   reliquat du rééchantillonneur n'est alors pas traité.
     */
    fun terminer(finDuFichier: Boolean = true): EmpreinteChromaprint {
        if (!fini) {
            // The resampler tail is flushed only at end of file and while still under the limit;
            // fini makes this happen once.
            if (finDuFichier && produits < limite) conversion.terminer(::recevoir)
            fini = true
        }
        val brute = noyau.empreinte()
        return EmpreinteChromaprint(brute, CompressionChromaprint.compresser(brute), produits.toInt())
    }

    companion object {
        const val DUREE_MAX_S: Int = 120

        /** Variante en un appel, pour une mémoire déjà décodée. */
        fun calculer(pcm: ShortArray, frequence: Int, canaux: Int, dureeMaxS: Int = DUREE_MAX_S): EmpreinteChromaprint {
            val calcul = CalculChromaprint(frequence, canaux, dureeMaxS)
            calcul.alimenter(pcm)
            return calcul.terminer()
        }
    }
}
