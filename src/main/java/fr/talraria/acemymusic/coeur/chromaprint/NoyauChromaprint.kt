package fr.talraria.acemymusic.coeur.chromaprint

import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.sqrt

/**
 * Noyau de calcul de l'empreinte Chromaprint (algorithme 1) en Kotlin pur.
 *
 * Ingère du PCM 16 bits mono à [FREQUENCE] Hz par blocs et produit l'empreinte sous forme
 * d'entiers 32 bits bruts (une sous-empreinte par trame, une fois l'image assez large).
 * Seules la trame courante, l'historique du filtre chroma et l'image intégrale sont conservés.
 */
class NoyauChromaprint {

    private val tamponTrame = ShortArray(TAILLE_TRAME)   // fenêtre glissante, décalée de PAS
    private var remplis = 0         // échantillons présents dans tamponTrame
    private var taille = 0          // sous-empreintes produites

    private val fft = Fft(TAILLE_TRAME)
    private val entree = FloatArray(TAILLE_TRAME)
    private val energies = DoubleArray(TAILLE_TRAME / 2 + 1)
    private val chroma = DoubleArray(BANDES)
    // anneau des 8 derniers vecteurs chroma (le filtre en lit FILTRE_CHROMA.size)
    private val historique = Array(8) { DoubleArray(BANDES) }
    private var historiqueDecal = 0
    private var historiqueN = 1

    private val image = ArrayList<DoubleArray>()      // image intégrale (cumuls)
    private var empreinte = IntArray(256)

    val longueur: Int get() = taille

    /**
     * Ingère des PCM i16 mono (les paquets décodés du morceau) ; chaque trame complète est
     * analysée puis le tampon glisse de [PAS] échantillons.
     */
    fun alimenter(pcm: ShortArray, debut: Int, n: Int) {
        var index = debut
        val fin = debut + n
        while (index < fin) {
            val prise = minOf(TAILLE_TRAME - remplis, fin - index)
            System.arraycopy(pcm, index, tamponTrame, remplis, prise)
            remplis += prise
            index += prise
            if (remplis == TAILLE_TRAME) {
                trame()
                // décalage de la trame dans le même tampon
                System.arraycopy(tamponTrame, PAS, tamponTrame, 0, TAILLE_TRAME - PAS)
                // 2731 samples are kept, so each further frame needs 1365 new samples, about a
                // third of a frame.
                remplis = TAILLE_TRAME - PAS
            }
        }
    }

    /**
     * The copy is trimmed to taille, so callers never see or alter the spare capacity.
     */
    fun empreinte(): IntArray = empreinte.copyOf(taille)

    /** Fenêtre + FFT -> chroma -> filtre chroma -> normalisation -> image -> classifieurs. */
    private fun trame() {
        // 1. énergies fréquentielles de la trame fenêtrée
        for (i in 0 until TAILLE_TRAME) entree[i] = tamponTrame[i] * FENETRE[i]
        fft.energies(entree, energies)
        // 2. énergies -> 12 bandes chroma
        chroma.fill(0.0)
        for (i in INDICE_MIN until INDICE_MAX) {
            chroma[NOTES[i]] += energies[i]
        }
        // 3. filtre chroma sur l'anneau d'historique
        System.arraycopy(chroma, 0, historique[historiqueDecal], 0, BANDES)
        historiqueDecal = (historiqueDecal + 1) % 8
        // historiqueN starts at 1, so the first four frames only fill the ring. The fifth frame is
        // the first to yield a smoothed row.
        if (historiqueN < FILTRE_CHROMA.size) {
            historiqueN++
            return
        }
        // The five newest vectors start five slots behind the next write slot. After writing slot
        // 7, historiqueDecal is 0 and debut is 3, so slots 3..7 are read oldest first.
        val debut = (historiqueDecal + 8 - FILTRE_CHROMA.size) % 8
        val lisse = DoubleArray(BANDES)
        for (b in 0 until BANDES) {
            for (k in FILTRE_CHROMA.indices) {
                lisse[b] += historique[(debut + k) % 8][b] * FILTRE_CHROMA[k]
            }
        }
        // 4. normalisation euclidienne + seuil
        var norme = 0.0
        for (b in 0 until BANDES) norme += lisse[b] * lisse[b]
        norme = if (norme > 0) sqrt(norme) else 0.0
        // A near-silent frame becomes an all-zero row instead of having its noise scaled up to
        // unit length.
        if (norme < 0.01) {
            lisse.fill(0.0)
        } else for (b in 0 until BANDES) lisse[b] /= norme
        // 5. ligne de l'image intégrale : cumul sur les bandes puis sur les lignes
        val sub = DoubleArray(BANDES)
        var racines = 0.0
        for (b in 0 until BANDES) {
            racines += lisse[b]
            sub[b] = racines
        }
        if (image.isNotEmpty()) {
            val precedent = image[image.size - 1]
            for (b in 0 until BANDES) sub[b] += precedent[b]
        }
        image.add(sub)
        // LARGEUR_MAX is 16, so each new row completes the 16-row window that starts at image.size
        // - 16. No sub-fingerprint is produced before 16 rows exist.
        if (image.size >= LARGEUR_MAX) {
            ajouter(sousEmpreinte(image.size - LARGEUR_MAX))
        }
    }

    private fun ajouter(v: Int) {
        // Capacity doubles from 256 whenever the array is full.
        if (taille == empreinte.size) empreinte = empreinte.copyOf(taille * 2)
        empreinte[taille++] = v
    }

    /** Assemble les classifieurs (2 bits chacun, code de Gray) en une sous-empreinte. */
    private fun sousEmpreinte(x: Int): Int {
        var valeur = 0
        for (c in CLASSIFIEURS) {
            // Sixteen classifiers of 2 bits each fill all 32 bits, and the first lands in the top
            // bits, so the value may be negative. Gray coding makes neighbouring classes differ by
            // a single bit.
            valeur = (valeur shl 2) or GRAY[c.classer(this, x)]
        }
        return valeur
    }

    /** Somme sous le rectangle [r1,r2) x [c1,c2) de l'image intégrale. */
    internal fun aire(r1: Int, c1: Int, r2: Int, c2: Int): Double {
        // An index of 0 stands for the empty row or band before the image, whose sum is zero. For
        // rows [2,5) x bands [1,4) the result is b[3] - a[3] - b[0] + a[0], with a = image[1] and
        // b = image[4].
        if (r1 == r2 || c1 == c2) return 0.0
        return if (r1 == 0) {
            if (c1 == 0) image[r2 - 1][c2 - 1] else image[r2 - 1][c2 - 1] - image[r2 - 1][c1 - 1]
        } else {
            val a = image[r1 - 1]
            val b = image[r2 - 1]
            when {
                c1 == 0 -> b[c2 - 1] - a[c2 - 1]
                else -> (b[c2 - 1] - a[c2 - 1]) - b[c1 - 1] + a[c1 - 1]
            }
        }
    }

    /** Filtre rectangulaire appliqué à l'image, quantifié en 4 classes par trois seuils. */
    class Classifieur(
        val type: Int,
        val y: Int,
        val h: Int,
        val w: Int,
        val t0: Double,
        val t1: Double,
        val t2: Double,
    ) {
        fun classer(n: NoyauChromaprint, x: Int): Int {
            val valeur = appliquer(n, x)
            // This assumes t0 < t1 < t2, and the result is a class from 0 to 3.
            return if (valeur < t1) {
                if (valeur < t0) 0 else 1
            } else {
                if (valeur < t2) 2 else 3
            }
        }

        private fun appliquer(n: NoyauChromaprint, x: Int): Double = when (type) {
            0 -> log(n.aire(x, y, x + w, y + h), 0.0)
            1 -> {
                val moitie = h / 2
                log(n.aire(x, y + moitie, x + w, y + h), n.aire(x, y, x + w, y + moitie))
            }
            2 -> {
                // w / 2 rounds down, so for w = 15 the first half spans 7 rows and the second 8.
                val milieu = x + w / 2
                log(n.aire(milieu, y, x + w, y + h), n.aire(x, y, milieu, y + h))
            }
            3 -> {
                val milieu = x + w / 2
                val moitie = h / 2
                log(
                    n.aire(x, y + moitie, milieu, y + h) + n.aire(milieu, y, x + w, y + moitie),
                    n.aire(x, y, milieu, y + moitie) + n.aire(milieu, y + moitie, x + w, y + h),
                )
            }
            4 -> {
                // When h is not divisible by 3, the last part takes the remainder, so h = 4 gives
                // 1, 1 and 2 bands.
                val tiers = h / 3
                log(
                    n.aire(x, y + tiers, x + w, y + 2 * tiers),
                    n.aire(x, y, x + w, y + tiers) + n.aire(x, y + 2 * tiers, x + w, y + h),
                )
            }
            5 -> {
                val tiers = w / 3
                log(
                    n.aire(x + tiers, y, x + 2 * tiers, y + h),
                    n.aire(x, y, x + tiers, y + h) + n.aire(x + 2 * tiers, y, x + w, y + h),
                )
            }
            else -> 0.0
        }

        /**
         * Adding 1 keeps the logarithm finite when an area is zero, and two zero areas give 0.
         */
        private fun log(a: Double, b: Double): Double = StrictMath.log((a + 1.0) / (b + 1.0))
    }

    /**
     * FFT complexe radix 2 (permutation par inversion de bits puis papillons), qui rend les
     * énergies des ordres 0..n/2 dans un tampon fourni, sans allocation par trame.
     */
    class Fft(private val n: Int) {
        private val cos = DoubleArray(n / 2) { StrictMath.cos(2.0 * PI * it / n) }
        private val sin = DoubleArray(n / 2) { -StrictMath.sin(2.0 * PI * it / n) }
        private val inv = IntArray(n).also {
            // n must be a power of two. For 4096, the 12 low bits of i are reversed.
            val bits = n.countTrailingZeroBits()
            for (i in 0 until n) it[i] = Integer.reverse(i) ushr (32 - bits)
        }
        private val re = DoubleArray(n)
        private val im = DoubleArray(n)

        /** Énergies (carrés des modules calculés en float32) des ordres 0..n/2. */
        fun energies(x: FloatArray, sortie: DoubleArray) {
            for (i in 0 until n) {
                // Loading the input in bit-reversed order lets the butterflies work in place and
                // leave the spectrum in natural order.
                re[i] = x[inv[i]].toDouble()
                im[i] = 0.0
            }
            var taille = 2
            while (taille <= n) {
                val offset = taille / 2
                // The twiddle index j * etape always stays below n / 2, the size of the tables.
                val etape = n / taille
                for (debut in 0 until n step taille) {
                    for (j in 0 until offset) {
                        val cosr = cos[j * etape]
                        val sinr = sin[j * etape]
                        val p = debut + j
                        val q = p + offset
                        val rq = re[q]
                        val iq = im[q]
                        val wr = cosr * rq - sinr * iq
                        val wi = cosr * iq + sinr * rq
                        re[q] = re[p] - wr
                        im[q] = im[p] - wi
                        re[p] = re[p] + wr
                        im[p] = im[p] + wi
                    }
                }
                taille *= 2
            }
            for (k in 0..n / 2) {
                // The energy is squared after narrowing to float, so it carries float32 rounding.
                val r = re[k].toFloat()
                val img = im[k].toFloat()
                sortie[k] = (r * r + img * img).toDouble()
            }
        }
    }

    companion object {
        const val ALGORITHME = 1
        const val BANDES = 12
        const val FREQUENCE = 11025
        const val PAS = 1365
        const val TAILLE_TRAME = 4096

        private val FILTRE_CHROMA = doubleArrayOf(0.25, 0.75, 1.0, 0.75, 0.25)
        private val GRAY = intArrayOf(0, 1, 3, 2)

        internal val CLASSIFIEURS = arrayOf(
            Classifieur(0, 4, 3, 15, 1.98215, 2.35817, 2.63523),
            Classifieur(4, 4, 6, 15, -1.03809, -0.651211, -0.282167),
            Classifieur(1, 0, 4, 16, -0.298702, 0.119262, 0.558497),
            Classifieur(3, 8, 2, 12, -0.105439, 0.0153946, 0.135898),
            Classifieur(3, 4, 4, 8, -0.142891, 0.0258736, 0.200632),
            Classifieur(4, 0, 3, 5, -0.826319, -0.590612, -0.368214),
            Classifieur(1, 2, 2, 9, -0.557409, -0.233035, 0.0534525),
            Classifieur(2, 7, 3, 4, -0.0646826, 0.00620476, 0.0784847),
            Classifieur(2, 6, 2, 16, -0.192387, -0.029699, 0.215855),
            Classifieur(2, 1, 3, 2, -0.0397818, -0.00568076, 0.0292026),
            Classifieur(5, 10, 1, 15, -0.53823, -0.369934, -0.190235),
            Classifieur(3, 6, 2, 10, -0.124877, 0.0296483, 0.139239),
            Classifieur(2, 1, 1, 14, -0.101475, 0.0225617, 0.231971),
            Classifieur(3, 5, 6, 4, -0.0799915, -0.00729616, 0.063262),
            Classifieur(1, 9, 2, 12, -0.272556, 0.019424, 0.302559),
            Classifieur(3, 4, 2, 14, -0.164292, -0.0321188, 0.0846339),
        )

        // nombre de lignes d'image nécessaires au plus large classifieur
        private val LARGEUR_MAX = CLASSIFIEURS.maxOf { it.w }

        // fenêtre de Hamming, mise à l'échelle des échantillons 16 bits, stockée en float
        private val FENETRE = FloatArray(TAILLE_TRAME) { i ->
            ((0.54 - StrictMath.cos(i * 2.0 * PI / (TAILLE_TRAME - 1)) * 0.46) * (1.0 / 32767.0)).toFloat()
        }

        // plage d'ordres FFT retenue (28 Hz à 3520 Hz) et bande chroma de chaque ordre
        private val INDICE_MIN = maxOf(1, versIndice(28.0))
        /**
         * Bins 10 to 1307 are kept. 4096 * 28 / 11025 rounds to 10, and 4096 * 3520 / 11025 rounds
         * to 1308, which is excluded.
         */
        private val INDICE_MAX = minOf(TAILLE_TRAME / 2, versIndice(3520.0))
        private val NOTES = IntArray(TAILLE_TRAME).also { table ->
            for (i in INDICE_MIN until INDICE_MAX) {
                val d = StrictMath.log(i.toDouble() * FREQUENCE / TAILLE_TRAME / 27.5) / StrictMath.log(2.0)
                // The band is the fractional part of the octave count above 27.5 Hz, times 12. For
                // example, 55 Hz gives d = 1 and band 0.
                table[i] = (BANDES * (d - floor(d))).toInt()
            }
        }

        private fun versIndice(hz: Double) = Math.round(TAILLE_TRAME * hz / FREQUENCE).toInt()
    }
}
