package fr.talraria.acemymusic.coeur

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.Base64
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Empreintes spectrales, calculées en virgule fixe.
 *
 * Calcul :
 *   1. signal int16 échantillonné à 8 kHz ;
 *   2. STFT : fenêtre de Hann Q15, trames de 1024 avec pas 256, FFT Q15,
 *      spectre de puissance des bins 32..511 ;
 *   3. pics : maximum local (±9 bins × ±6 trames) au-dessus du seuil P_MIN,
 *      au plus 16 pics par bloc de 32 trames ;
 *   4. appariement par ancre (écart de 1 à 63 trames, |Δf| ≤ 127), au plus
 *      4 cibles, hash = f_ancre<<15 | f_cible<<6 | écart.
 */
object Empreintes {
    const val ALGO = 1
    const val FREQUENCE = 8000
    const val TAILLE = 1024
    const val PAS = 256
    const val BLOC = 32          // bloc de 32 trames (≈ 1 s)
    const val F_MIN = 32         // bin 32 ↔ 250 Hz
    const val F_MAX = 511        // bin 511 ↔ ≈ 3992 Hz
    const val EVENTAIL = 4
    const val DT_MAX = 63
    const val DF_MAX = 127
    const val P_MIN = 65536L           // puissance minimale du pic : 2^16
    const val VOISIN_F = 9             // fenêtre ±9 bins
    const val VOISIN_T = 6             // fenêtre ±6 trames
    const val PICS_PAR_BLOC = 16

    private const val BITS = 10
    private const val ARRONDI = 16384L // 2^14, +0,5 avant décalage de 15 pour le quantum Q15

    // Tables Q15 : arrondi de 32768·cos(2πk/1024), 32768·sin(2πk/1024) et de la
    // fenêtre de Hann ; INVERSE est la permutation par inversion des BITS bits.
    val COS = LongArray(512) { rond(32768.0 * cos(2.0 * PI * it / TAILLE)) }
    val SIN = LongArray(512) { rond(32768.0 * sin(2.0 * PI * it / TAILLE)) }
    val HANN = LongArray(TAILLE) { rond(32768.0 * (0.5 - 0.5 * cos(2.0 * PI * it / TAILLE))) }
    val INVERSE = IntArray(TAILLE) { i ->
        var renverse = 0
        var source = i
        repeat(BITS) {
            renverse = (renverse shl 1) or (source and 1)
            source = source shr 1
        }
        renverse
    }

    /**
     * SHA-256 (octets big-endian) des valeurs int32 des tableaux
     * COS ∥ SIN ∥ HANN, soit 8192 octets.
     */
    fun empreinteTables(): String {
        // 512 + 512 + 1024 values at 4 bytes each is 8192 bytes.
        val tampon = ByteBuffer.allocate(8192)
        (COS.asSequence() + SIN.asSequence() + HANN.asSequence()).forEach { tampon.putInt(it.toInt()) }
        return MessageDigest.getInstance("SHA-256").digest(tampon.array()).hex()
    }

    /**
     * Halves are rounded away from zero, so negative values are the exact mirror of positive ones.
     */
    private fun rond(v: Double): Long = if (v >= 0) floor(v + 0.5).toLong() else -floor(-v + 0.5).toLong()

    /** Nombre de trames d'un signal de n échantillons. */
    fun nombreTrames(n: Int): Int = if (n < TAILLE) 0 else (n - TAILLE) / PAS + 1

    /**
     * Spectrogramme des puissances c[t][f−32], bins 32..511. FFT radix-2 de
     * Cooley-Tukey, produits arrondis après multiplication ((x + 2^14) >> 15).
     */
    fun spectrogramme(x: ShortArray): Array<LongArray> {
        val m = nombreTrames(x.size)
        val re = LongArray(TAILLE); val im = LongArray(TAILLE)
        val tampon = LongArray(TAILLE)
        return Array(m) { t ->
            for (i in 0 until TAILLE) tampon[i] = ((x[t * PAS + i] * HANN[i]) + ARRONDI) shr 15
            // The input is loaded in bit-reversed order so the butterflies below can work in place
            // and leave the bins in natural order.
            for (i in 0 until TAILLE) { re[i] = tampon[INVERSE[i]]; im[i] = 0 }
            var etendue = 2
            while (etendue <= TAILLE) {
                val half = etendue shr 1
                val stride = TAILLE / etendue
                for (deb in 0 until TAILLE step etendue) {
                    for (j in 0 until half) {
                        // k is always between 0 and 511. With etendue 2 the stride is 512 and only
                        // k = 0 is used; with etendue 1024 the stride is 1 and k runs to 511. So
                        // COS and SIN need only half a turn.
                        val k = stride * j
                        val wr = COS[k]; val wi = SIN[k]
                        val i0 = deb + j; val i1 = i0 + half
                        // This multiplies by cos − i·sin, giving the forward DFT with a negative
                        // exponent. Each butterfly rounds, so the bins are not normalised and can
                        // grow up to 1024 times the input amplitude.
                        val tr = (wr * re[i1] + wi * im[i1] + ARRONDI) shr 15
                        val ti = (wr * im[i1] - wi * re[i1] + ARRONDI) shr 15
                        val ur = re[i0]; val ui = im[i0]
                        re[i1] = ur - tr; im[i1] = ui - ti
                        re[i0] = ur + tr; im[i0] = ui + ti
                    }
                }
                etendue = etendue shl 1
            }
            // Index f holds bin f + F_MIN. At most 2^25 per component, a square plus a square
            // stays below 2^51, which fits in a Long.
            LongArray(F_MAX - F_MIN + 1) { f -> re[f + F_MIN] * re[f + F_MIN] + im[f + F_MIN] * im[f + F_MIN] }
        }
    }

    /**
     * Pics : maximum local (±[VOISIN_F] bins, ±[VOISIN_T] trames) d'au moins
     * [P_MIN], au plus [PICS_PAR_BLOC] par bloc de [BLOC] trames ; rend les
     * paires (trame, bin) triées.
     */
    fun pics(p: Array<LongArray>): List<Pair<Int, Int>> {
        data class C(val v: Long, val t: Int, val k: Int)

        val m = p.size
        // With 12 frames or fewer, no frame has a full ±VOISIN_T window, so no peaks are found.
        if (m <= VOISIN_T * 2) return emptyList()
        val largeur = F_MAX - F_MIN + 1
        // Maximum glissant en fréquence
        val filtre = Array(m) { t -> LongArray(largeur) { f ->
            var max = Long.MIN_VALUE
            for (q in max(0, f - VOISIN_F)..min(largeur - 1, f + VOISIN_F)) if (p[t][q] > max) max = p[t][q]
            max
        } }
        val retenus = ArrayList<C>()
        for (t in VOISIN_T until m - VOISIN_T) for (f in 0 until largeur) {
            val valeur = p[t][f]
            if (valeur < P_MIN) continue
            var voisinMax = Long.MIN_VALUE
            for (s in t - VOISIN_T..t + VOISIN_T) if (filtre[s][f] > voisinMax) voisinMax = filtre[s][f]
            // Equality keeps every point of a flat plateau, so two equal neighbours can both
            // become peaks. The stored bin is absolute (f + F_MIN).
            if (valeur == voisinMax) retenus.add(C(valeur, t, f + F_MIN))
        }
        // Frames 0..31 form block 0. Ties are broken by earliest frame, then lowest bin, so the
        // selection is deterministic. The final sort by frame is required by the early break in
        // apparier.
        return retenus.groupBy { it.t / BLOC }.values.flatMap { groupe ->
            groupe.sortedWith(compareByDescending<C> { it.v }.thenBy { it.t }.thenBy { it.k }).take(PICS_PAR_BLOC)
        }.map { it.t to it.k }.sortedWith(compareBy({ it.first }, { it.second }))
    }

    /** Appariement par ancre : vers l'avant, au plus [EVENTAIL] cibles. */
    fun apparier(pics: List<Pair<Int, Int>>): List<Empreinte> {
        val resultat = ArrayList<Empreinte>()
        for ((a, p) in pics.withIndex()) {
            var restant = EVENTAIL
            for (q in pics.drop(a + 1)) {
                val dt = q.first - p.first
                if (dt > DT_MAX) break
                // Peaks in the same frame as the anchor are skipped. Only accepted targets count
                // toward EVENTAIL.
                if (dt < 1 || kotlin.math.abs(q.second - p.second) > DF_MAX) continue
                resultat.add(Empreinte(hacher(p.second, q.second, dt), p.first))
                if (--restant == 0) break
            }
        }
        return resultat
    }

    fun calculer(x: ShortArray): List<Empreinte> = apparier(pics(spectrogramme(x)))

    /**
     * For f ≤ 511 and dt ≤ 63, the three fields don't overlap. For example, hacher(100, 120, 5) =
     * 3276800 + 7680 + 5 = 3284485.
     */
    fun hacher(f1: Int, f2: Int, dt: Int): Int = (f1 shl 15) or (f2 shl 6) or dt

    /** Octets des empreintes (6 octets par empreinte, big-endian). */
    fun octets(e: List<Empreinte>): ByteArray {
        val tampon = ByteBuffer.allocate(e.size * 6)
        for (x in e) { tampon.putInt(x.hash); tampon.putShort(x.decalage.toShort()) }
        return tampon.array()
    }

    fun encoder(e: List<Empreinte>): String = Base64.getEncoder().encodeToString(octets(e))

    fun sha256(e: List<Empreinte>): String =
        MessageDigest.getInstance("SHA-256").digest(octets(e)).hex()

    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }

    // --- Signal de test déterministe -----------

    /**
     * Signal 8 kHz, mono, int16, déterminé par [graine] : tous les 2000
     * échantillons, trois cosinus de fréquence et d'amplitude tirées au
     * hasard, auxquels s'ajoute un bruit uniforme. Le générateur est
     * congruentiel linéaire sur 31 bits :
     *   s ← (1103515245·s + 12345) & 0x7FFFFFFF ; bruit = (s >> 8) % 1024 − 512.
     */
    fun signalTest(graine: Long, secondes: Int): ShortArray {
        var etat = graine and 0x7FFFFFFFL
        fun suivant(): Long { etat = (etat * 1103515245L + 12345L) and 0x7FFFFFFFL; return etat }
        val n = FREQUENCE * secondes
        val signal = ShortArray(n)
        var sinusoides = emptyList<Pair<Long, Long>>()
        for (t in 0 until n) {
            // The frequency is drawn before the amplitude. Changing that call order changes the
            // signal produced for a given seed.
            if (t % 2000 == 0) sinusoides = List(3) { (40 + suivant() % 440) to (2000 + suivant() % 6000) }
            var valeur = 0L
            // A frequency value f advances f/1024 of a turn per sample, so 40 gives 312.5 Hz at 8
            // kHz.
            for ((frequence, amplitude) in sinusoides) valeur += (amplitude * cosEntier(frequence * t)) shr 15
            valeur += (suivant() shr 8) % 1024 - 512
            signal[t] = valeur.coerceIn(-32767, 32767).toShort()
        }
        return signal
    }

    // Cosinus Q15 d'une phase exprimée en 1024es de tour.
    private fun cosEntier(phase: Long): Long {
        val m = (phase % 1024).toInt()
        // cos(θ + π) = −cos θ, so the 512-entry table covers a full turn.
        return if (m < 512) COS[m] else -COS[m - 512]
    }
}
