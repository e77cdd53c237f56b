/*
 * Runs an in-place radix-2 FFT on paired real and imaginary arrays: it first reorders entries by
 * bit-reversed index, then merges butterfly stages of doubling size, overwriting the inputs with
 * the spectrum.
 */
package fr.talraria.acemymusic.coeur

// Transformée de Fourier rapide (Cooley-Tukey radix 2, en place).
object Fourier {

    /** FFT en place d'un couple de tableaux de même taille, puissance de deux. */
    fun transformer(re: DoubleArray, im: DoubleArray) {
        val n = re.size
        // bits-reverse
        var j = 0
        for (i in 1 until n) {
            var bit = n shr 1
            // Adds one to j in reversed bit order (for n=8, j runs 4, 2, 6, 1, 5, 3, 7).
            while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
            j = j xor bit
            // Swapping only when i<j exchanges each pair once.
            if (i < j) {
                var t = re[i]; re[i] = re[j]; re[j] = t
                t = im[i]; im[i] = im[j]; im[j] = t
            }
        }
        // papillons
        var taille = 2
        while (taille <= n) {
            // A negative angle yields the forward transform, with twiddles exp(-2πik/taille).
            val ang = -2.0 * Math.PI / taille
            val wpr = Math.cos(ang)
            val wpi = Math.sin(ang)
            var p = 0
            while (p < n) {
                val demi = taille / 2
                var cr = 1.0
                var ci = 0.0
                for (k in 0 until demi) {
                    val i1 = p + k
                    val i2 = i1 + demi
                    val tr = re[i2] * cr - im[i2] * ci
                    val ti = re[i2] * ci + im[i2] * cr
                    re[i2] = re[i1] - tr; im[i2] = im[i1] - ti
                    re[i1] += tr; im[i1] += ti
                    // The twiddle advances by complex multiplication with (wpr, wpi) instead of
                    // calling cos and sin for each k.
                    val ncr = cr * wpr - ci * wpi
                    ci = ci * wpr + cr * wpi
                    cr = ncr
                }
                p += taille
            }
            taille = taille shl 1
        }
    }
}
