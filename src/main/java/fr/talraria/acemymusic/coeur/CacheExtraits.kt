package fr.talraria.acemymusic.coeur

/**
 * Cache modeste des extraits décodés (mono), borné à [max] entrées : au-delà,
 * les plus anciennes sont écartées.
 */
class CacheExtraits(private val max: Int = MAX) {

    private class Entree(
        val cle: String,
        val debutS: Double,
        val frequence: Int,
        val mono: ShortArray,
    )

    class Extrait(val mono: ShortArray, val frequence: Int)

    private val entrees = ArrayDeque<Entree>()

    /**
     * Every access is synchronized on the instance, so one cache can be shared between threads.
     */
    @Synchronized
    fun ranger(cle: String, debutS: Double, frequence: Int, mono: ShortArray) {
        if (mono.isEmpty() || frequence <= 0) return
        // Un extrait plus court, pour la même zone, ne remplace pas un plus long.
        entrees.removeAll {
            // An equal-length entry for the same zone is replaced. A longer one stays next to the
            // new one.
            it.cle == cle && it.debutS == debutS && it.mono.size <= mono.size
        }
        entrees.addLast(Entree(cle, debutS, frequence, mono))
        /**
         * Evicts by insertion order. `chercher` never moves an entry.
         */
        while (entrees.size > max) entrees.removeFirst()
    }

    /**
     * Extrait mono couvrant [debutS, debutS + dureeS] sur la clé donnée, ou
     * null. Une tolérance de [TOLERANCE_S] s absorbe les arrondis de position.
     */
    @Synchronized
    fun chercher(cle: String, debutS: Double, dureeS: Double): Extrait? {
        // Newest first, so a recent entry wins over an older overlapping one.
        for (e in entrees.reversed()) {
            if (e.cle != cle) continue
            // Example at 44100 Hz, entry at 10.0 s, request 10.05 s for 1 s: deb = 2205, dur =
            // 44100, tolerance 4410 samples.
            val deb = Math.round((debutS - e.debutS) * e.frequence).toInt()
            val dur = Math.round(dureeS * e.frequence).toInt()
            val tolereImps = (e.frequence * TOLERANCE_S).toInt()
            if (deb < -tolereImps || deb + dur > e.mono.size + tolereImps) continue
            val d = deb.coerceAtLeast(0)
            val f = minOf(e.mono.size, deb + dur)
            // The result may be up to twice the tolerance shorter than requested.
            if (f - d < dur - 2 * tolereImps) continue
            return Extrait(e.mono.copyOfRange(d, f), e.frequence)
        }
        return null
    }

    @Synchronized
    fun oublier(cle: String) {
        entrees.removeAll { it.cle == cle }
    }

    companion object {
        const val MAX = 4
        const val TOLERANCE_S = 0.1
    }
}
