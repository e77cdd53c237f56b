package fr.talraria.acemymusic.coeur

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.ln1p
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Utilitaires audio minimaux pour la détection de BPM : extraction de segment,
 * re-format mono/11025 par interpolation sinc, synthèse de clics et analyse par
 * autocorrélation de l'enveloppe d'énergie.
 *
 * Les arrondis sont TOUJOURS en `HALF_EVEN`.
 */
object Tempo {
    const val ALGO = "ace-tempo-1"

    /** Taux d'échantillonnage de l'analyse. */
    const val FS = 11025

    /** Taille de trame (~11.6 ms à 11025 Hz). */
    const val TRAME = 128

    /** Durée d'extrait analysée (s). */
    const val EXTRAIT = 30.0

    const val BPM_MIN = 40.0
    const val BPM_MAX = 240.0

    /** Centre de la courbe de pondération (BPM). */
    const val CENTRE = 120.0
    const val LARGEUR = 1.0 // (en octaves)

    /** Échelle de l'énergie moyenne par échantillon avant passage au log. */
    private const val ECHELLE = 1000.0

    /**
     * Extrait centré (dans le corps du morceau) pour ne pas
     * analyser un silence d'intro.
     */
    fun extrait(dureeS: Double?): Pair<Double, Double> {
        val duree = if (dureeS == null || dureeS == 0.0 || dureeS.isNaN()) 0.0 else dureeS
        // Centres the window but keeps the offset at most 30 s. A 70 s track starts at 20 s, a 200
        // s track at 30 s, and anything 30 s or shorter at 0.
        val offset = minOf(EXTRAIT, maxOf(0.0, (duree - EXTRAIT) / 2))
        return Pair(arrondi(offset, 2), EXTRAIT)
    }

    /**
     * Pondération log-gaussienne du tempo :
     * exp(-0.5 * ((log(bpm/120)/log(2)) / 1)^2).
     */
    fun poids(bpm: Double): Double {
        // Octaves from 120 BPM: 60 or 240 BPM gives x = ±1 and a weight of exp(-0.5) ≈ 0.61.
        val x = (ln(bpm / CENTRE) / ln(2.0)) / LARGEUR
        return exp(-0.5 * x * x)
    }

    /**
     * Tempi alternatifs à signaler pour le contrôle qualité (moitié / double dans la plage).
     * [ (bpm/2), (bpm*2) ] filtrés dans [BPM_MIN, BPM_MAX], arrondis à 1 décimale.
     */
    fun alternatives(bpm: Double): List<Double> = listOf(bpm / 2, bpm * 2)
        .filter { it in BPM_MIN..BPM_MAX }
        .map { arrondi(it, 1) }

    /**
     * Énergies court terme par trame (trames entières seulement).
     */
    fun energies(pcm: ShortArray): LongArray {
        val n = pcm.size / TRAME
        return LongArray(n) { t ->
            var e = 0L
            // A Long holds 128 × 32768², about 2³⁷.
            for (i in (t * TRAME) until ((t + 1) * TRAME)) {
                val v = pcm[i].toLong()
                e += v * v
            }
            e
        }
    }

    /**
     * Fonction de nouveauté : montées d'énergie dans le log (robuste aux écarts dynamiques).
     * Lissage [1, 2, 1]/4 puis centrage sur la moyenne.
     */
    fun attaques(e: LongArray): DoubleArray {
        if (e.size < 2) return DoubleArray(0)
        // Mean energy per sample, scaled. ln1p keeps silence at exactly 0.
        val logs = DoubleArray(e.size) { i -> ln1p((e[i].toDouble() / TRAME) / ECHELLE) }
        val n = e.size - 1
        // Keeps only energy rises. The output has one value fewer than the frames.
        val b = DoubleArray(n) { i -> maxOf(0.0, logs[i + 1] - logs[i]) }
        val c = DoubleArray(n)
        for (i in 0 until n) {
            val prev = b[maxOf(0, i - 1)]
            val next = b[minOf(n - 1, i + 1)]
            c[i] = (prev + 2 * b[i] + next) / 4
        }
        var mean = 0.0
        for (v in c) {
            mean += v
        }
        mean /= n.toDouble()
        // Removes the mean so the autocorrelation reflects the pulse rather than a constant level.
        return DoubleArray(n) { i -> c[i] - mean }
    }

    /**
     * Raffinement parabolique du sommet, borné à ±0.5.
     */
    private fun parabole(a: Double, b: Double, c: Double): Double {
        val denom = a - 2 * b + c
        if (denom == 0.0) return 0.0
        val delta = (a - c) / 2 / denom
        return maxOf(-0.5, minOf(0.5, delta))
    }

    // Autocorrélation à la demande (seulement les lags candidats ±2 + harmoniques),
    // moyennée sur le recouvrement.
    // Mémoïsation : les lags harmoniques se chevauchent et le raffinement
    // parabolique relit y0/y1/y2 ; le cache évite les recalculs identiques sans changer
    // l'ordre de sommation ni le résultat.
    private class Autocorr(val o: DoubleArray) {
        val n = o.size
        private val memo = HashMap<Int, Double>()
        operator fun invoke(lag: Int): Double {
            // Out-of-range lags read as 0, so refinement at an edge stays defined.
            if (lag !in 0 until n) return 0.0
            return memo.getOrPut(lag) {
                var s = 0.0
                for (i in 0 until (n - lag)) {
                    s += o[i] * o[i + lag]
                }
                // Divides by the overlap count so that longer lags, with fewer products, are not
                // biased down.
                s / (n - lag)
            }
        }
    }

    /**
     * Autocorrélation + pondération + harmoniques + raffinement parabolique.
     * Renvoie null si le signal est trop court ou sans attaque.
     */
    fun analyser(pcm: ShortArray, fs: Int = FS): ResultatTempo? {
        val onsets = attaques(energies(pcm))
        val tramesS = fs.toDouble() / TRAME
        // Despite its name, this counts frames per minute. At 11025 Hz it is 60 × 11025 / 128 ≈
        // 5168, so lags run from 21 (240 BPM) to 130 (40 BPM).
        val secParBat = 60 * tramesS
        val lagMin = (secParBat / BPM_MAX).toInt()
        val lagMax = ceil(secParBat / BPM_MIN).toInt()

        // Requires at least two periods of the slowest tempo plus margin. At 11025 Hz that is 264
        // onsets, or about 3.1 s of audio.
        if (onsets.size < lagMax * 2 + 4) return null
        if (onsets.none { it > 0.0 }) return null

        val r = Autocorr(onsets)
        val v0 = r(0)
        if (v0 <= 0) return null

        var bestLag = lagMin
        var pondmax = r(lagMin) * poids(secParBat / lagMin)
        for (lag in (lagMin + 1)..lagMax) {
            val bpm = secParBat / lag
            val s = r(lag) * poids(bpm)
            if (s > pondmax) {
                // strict > : le premier (plus petit lag) gagne en ex-aequo
                pondmax = s
                bestLag = lag
            }
        }

        val v = r(bestLag)
        if (v <= 0) return null

        // Raffinement parabolique
        val delta0 = parabole(r(bestLag - 1), v, r(bestLag + 1))
        val lagRaf = bestLag + delta0

        // Harmoniques : moyenne pondérée des lags k × lag suffisamment corrélés
        var poidsTot = 1.0
        var lagMoy = lagRaf
        for (k in 2..4) {
            val lagH = Math.rint(k * lagRaf).toInt()
            // Stops once the search window (up to lagH+2) or its right neighbour would reach the
            // end. Larger k can only be further out, so the loop breaks instead of continuing.
            if (lagH + 3 >= r.n) break
            // Starting at lagH-2 makes the window lagH-2..lagH+2, and the earliest lag wins a tie.
            var locBest = lagH - 2
            for (cand in (lagH - 1)..(lagH + 2)) {
                if (r(cand) > r(locBest)) locBest = cand
            }
            // A harmonic counts only if its peak reaches at least half the correlation of the main
            // lag.
            if (!(r(locBest) < 0.5 * v)) {
                val deltaH = parabole(r(locBest - 1), r(locBest), r(locBest + 1))
                val lagHRaf = locBest + deltaH
                // Adds the harmonic's estimate of the base lag (lagHRaf / k) with weight k. With
                // lagRaf 20.0 and a k=2 peak at 40.6, this gives (20.0 + 2 × 20.3) / 3 = 20.2.
                lagMoy += k * (lagHRaf / k)
                poidsTot += k
            }
        }

        val lagFinal = lagMoy / poidsTot
        val bpm = 60 * tramesS / lagFinal

        // Médiane des autocorrélations sur la plage de lags candidats.
        val sorted = (lagMin..lagMax).map { r(it) }.sorted()
        // Upper median: 110 candidate lags give index 55.
        val medianeCorps = sorted[sorted.size / 2]
        // Places the peak between the median (0) and lag 0 (1). For example, v0 1.0, median 0.2
        // and v 0.6 give 0.5.
        val clarte = if (v0 > medianeCorps) {
            maxOf(0.0, minOf(1.0, (v - medianeCorps) / (v0 - medianeCorps)))
        } else 0.0

        return ResultatTempo(arrondi(bpm, 1), arrondi(clarte, 2))
    }

    // ---- Re-format mono/11025 ----

    private fun kaiser(u: Double, beta: Double): Double {
        if (abs(u) >= 1.0) return 0.0
        return besselI0(beta * sqrt(1 - u * u)) / besselI0(beta)
    }

    private fun besselI0(x: Double): Double {
        // Série de Bessel modifiée I0.
        val y = x * x / 4
        var sum = 1.0
        var term = 1.0
        var k = 1
        // Each term is the previous one times y/k². With x = 0 the loop runs once.
        while (term > 1e-12 * sum) {
            term *= y / (k.toDouble() * k.toDouble())
            sum += term
            k += 1
        }
        return sum
    }

    private fun pgcd(a: Int, b: Int): Int {
        var x = a
        var y = b
        while (y != 0) {
            val tmp = x % y
            x = y
            y = tmp
        }
        return x
    }

    private fun sinc(v: Double): Double = if (abs(v) < 1e-12) 1.0 else sin(PI * v) / (PI * v)

    private fun vers16(v: Double): Short =
        Math.rint(v).coerceIn(-32768.0, 32767.0).toInt().toShort()

    /**
     * Downmix mono (moyenne des canaux) puis ré-échantillonnage à [FS] par
     * interpolation sinc polyphasée (fenêtre de Kaiser). Entrée int16.
     */
    fun versMono11025(pcm: ShortArray, canaux: Int, frequence: Int): ShortArray {
        require(canaux >= 1 && frequence > 0) { "canaux et fréquence positifs" }
        // A trailing incomplete frame is dropped.
        val nFrames = pcm.size / canaux
        // Moyenne en double des canaux, sans passage intermédiaire par int16
        val mono = DoubleArray(nFrames) { i ->
            var s = 0.0
            for (c in 0 until canaux) s += pcm[i * canaux + c].toDouble()
            s / canaux
        }
        if (frequence == FS) {
            return ShortArray(mono.size) { vers16(mono[it]) }
        }
        if (mono.isEmpty()) return ShortArray(0)

        val g = pgcd(frequence, FS)
        // 44100 Hz gives up 1, down 4; 48000 Hz gives gcd 75, up 147, down 640.
        val up = FS / g
        val down = frequence / g
        val nPhases = minOf(up, 1024)
        // Filtre prototype : fc = 0.97 × min(1, sortie/entrée),
        // demi-largeur ceil(16 / min(1, sortie/entrée)), Kaiser beta = 9.0,
        // chaque phase normalisée à somme 1
        val jdz = minOf(1.0, FS.toDouble() / frequence)
        val fc = 0.97 * jdz
        val halfw = maxOf(1, ceil(16 / jdz).toInt())
        val filt = Array(nPhases) { p ->
            val frac = p.toDouble() / nPhases
            val h = DoubleArray(2 * halfw) { k ->
                val t = (k - halfw + 1) - frac
                fc * sinc(fc * t) * kaiser(t / (halfw + 1), 9.0)
            }
            var hsum = 0.0
            for (v in h) hsum += v
            // Each phase gets unit DC gain, so a constant input passes through unchanged.
            for (i in h.indices) h[i] /= hsum
            h
        }
        // ceil(nFrames × up / down), computed in Long so the product cannot overflow Int.
        val nOut = ((nFrames.toLong() * up + down - 1) / down).toInt()
        val out = ShortArray(nOut)
        for (o in 0 until nOut) {
            val inPos = o.toLong() * down
            val i0 = (inPos / up).toInt()
            val q = inPos % up
            // With fewer phases than up, rounding can yield nPhases, which maps to phase 0 of the
            // next input sample.
            val phase = if (nPhases == up) q.toInt() else Math.rint(q.toDouble() * nPhases / up).toInt()
            val (i0Phase, h) = if (phase < nPhases) i0 to filt[phase]
            else (i0 + 1) to filt[0]
            // Indices bornés aux extrémités du signal
            var s = 0.0
            for (k in h.indices) {
                // Clamping repeats the first and last samples beyond the signal's ends.
                val ki = ((i0Phase - halfw + 1) + k).coerceIn(0, nFrames - 1)
                s += h[k] * mono[ki]
            }
            out[o] = vers16(s)
        }
        return out
    }

    /**
     * Synthèse d'une piste de clics de métronome à [bpm] sur [secondes] s.
     * [accents] donne le gain de chaque battement, parcouru cycliquement par index
     * de battement. [decalage] décale la grille : clic i à `decalage + i × période`.
     */
    fun clics(
        bpm: Double,
        secondes: Double,
        fs: Int = FS,
        amplitude: Int = 20000,
        accents: List<Double> = listOf(1.0),
        decalage: Double = 0.0,
    ): ShortArray {
        val n = (fs.toDouble() * secondes).toInt()
        val sig = ShortArray(n)
        val periode = 60.0 / bpm
        // An empty accent list behaves as all gains 1.0.
        val voie = accents.ifEmpty { listOf(1.0) }
        val dureeClic = (0.005 * fs).toInt()
        // Noyau du clic : sinus 1000 Hz (2π × 1000 = 6283.185307179586) × enveloppe exponentielle (~2 ms de décroissance).
        val noyau = DoubleArray(dureeClic) { i ->
            sin(i * 6283.185307179586 / fs) * exp(-i.toDouble() / (0.002 * fs))
        }
        var idx = 0
        while (true) {
            // Position du clic i = décalage + i × période
            val deb = decalage + idx * periode
            if (!(deb < secondes)) break
            val gain = voie[idx % voie.size]
            val s0 = (deb * fs).toInt()
            for (j in 0 until dureeClic) {
                val k = s0 + j
                if (k in 0 until n) {
                    // Truncates toward zero. A later click overwrites an earlier one rather than
                    // summing with it.
                    sig[k] = (amplitude * gain * noyau[j]).toInt().toShort()
                }
            }
            idx++
        }
        return sig
    }

    /**
     * Arrondi à [n] décimales, bankers.
     * NaN/∞ renvoyés tels quels (BigDecimal les refuse).
     */
    internal fun arrondi(x: Double, n: Int): Double {
        if (x.isNaN() || x.isInfinite()) return x
        // BigDecimal(x) uses the exact binary value, so 2.675 rounds to 2.67, while 0.125 at 2
        // decimals gives 0.12.
        return BigDecimal(x).setScale(n, RoundingMode.HALF_EVEN).toDouble()
    }
}
