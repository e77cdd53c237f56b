/*
 * Pure helpers and tuning values for chaining tracks: tempo and silence analysis of mono 16-bit
 * PCM, tempo matching between the outgoing and incoming track, equal-power gain curves, and rules
 * that turn a measured timing offset into either a direct swap or a brief speed correction. No
 * state is kept, so calls may come in any order. bpm builds on energies, the silence functions on
 * fortes, track choice and speed on rapportTempo, and rattrapage on echangeSur.
 */
package fr.talraria.acemymusic.coeur

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.sin

object Enchainement {
    const val TRAME = 128
    const val FS = 11025

    const val ANALYSE_V = 2

    const val EXTRAIT_S = 30.0
    const val BPM_MIN = 60.0
    const val BPM_MAX = 200.0

    const val ECART_TEMPO = 0.06
    const val FENETRE_CHOIX = 5

    const val SEUIL_DB = -50.0
    const val SILENCE_MIN = 0.30

    const val STABILISATION_MS = 200L
    const val ECART_TOLERE_MS = 5L
    const val EFFACEMENT_MS = 400L
    const val RATTRAPAGE_VITESSE = 0.04
    const val RATTRAPAGE_MIN_MS = 250L
    const val RATTRAPAGE_MAX_MS = 250L
    const val ECHANGE_MS = 120L
    const val PAS_GAINS_MS = 20L

    const val REPORT_BASCULE_MAX_MS = 5000L
    const val AVANCE_BASCULE_MS = 3500L

    const val RETARD_APPOINT_INITIAL_MS = 80L
    const val ECHANGE_COURT_MS = 30L
    const val RETARDS_GARDES = 7
    const val AVANCE_APPOINT_MS = 3000L

    const val ECHANGE_DERRIERE_MAX_MS = 15L
    const val ECHANGE_DEVANT_MAX_MS = 25L

    const val ECART_DEVANT_TOLERE_MS = 12L
    const val VISEE_MS = 4L
    const val DEVANT_MS = 15L
    const val CONFIRMATION_MS = 150L
    const val MONTEE_MS = 220L

    const val REPORT_FONDU_AUTO_MS = 1500L

    /**
     * Lead minus offset, clamped to 0..400 ms; e.g. avance 120 and ecart -30 give 150.
     */
    fun retardAppris(avanceMs: Long, ecartMs: Long): Long =
        (avanceMs - ecartMs).coerceIn(0L, 400L)

    /**
     * Lower median: sorted [10,20,30,40] yields index 1, i.e. 20; empty input gives
     * RETARD_APPOINT_INITIAL_MS.
     */
    fun retardMedian(recents: Collection<Long>): Long =
        if (recents.isEmpty()) RETARD_APPOINT_INITIAL_MS else recents.sorted()[(recents.size - 1) / 2]

    /**
     * Returns a rate factor and a duration that absorb the offset, or null inside the swap window
     * or beyond RATTRAPAGE_MAX_MS; e.g. ecart 20 gives a duration of 500 ms and a rate of 0.96.
     */
    fun rattrapage(ecartMs: Long): Pair<Double, Long>? {
        if (echangeSur(ecartMs) || abs(ecartMs) > RATTRAPAGE_MAX_MS) return null
        val duree = max(RATTRAPAGE_MIN_MS, (abs(ecartMs) / RATTRAPAGE_VITESSE).roundToLong())
        return (1.0 - ecartMs.toDouble() / duree) to duree
    }

    /**
     * Aims VISEE_MS short first and falls back to the raw offset when that yields null; e.g. for
     * ecart 15, 11 is in the swap window, so rattrapage(15) gives 375 ms at 0.96.
     */
    fun rattrapageVise(ecartMs: Long): Pair<Double, Long>? =
        if (echangeSur(ecartMs)) null
        else rattrapage(ecartMs - VISEE_MS) ?: rattrapage(ecartMs)

    /**
     * Quarter-sine ramp on clamped t: both directions give about 0.707 at t=0.5, and their squares
     * sum to 1.
     */
    fun gainCourt(t: Double, descente: Boolean): Double {
        val tc = t.coerceIn(0.0, 1.0)
        val q = PI * tc / 2
        return if (descente) cos(q) else sin(q)
    }

    /**
     * Speed is clamped to 0.5..2 and the result is at least 1 ms; e.g. 3000 ms at 1.5 gives 2000.
     */
    fun dureeMurale(fonduMs: Long, vitesse: Double): Long =
        max((fonduMs / vitesse.coerceIn(0.5, 2.0)).toLong(), 1L)
    /**
     * Largest change of either gain between samples pasMs apart; 0 when dureeMs is not positive.
     */
    fun sautMax(dureeMs: Long, pasMs: Long): Double {
        var max = 0.0
        var t = 0L
        while (t < dureeMs) {
            val (c1, r1) = gains(t.toDouble() / dureeMs)
            val (c2, r2) = gains((t + pasMs).toDouble() / dureeMs)
            max = max(max, max(abs(c2 - c1), abs(r2 - r1)))
            t += pasMs
        }
        return max
    }

    fun gains(t: Double): Pair<Double, Double> {
        val q = PI * t.coerceIn(0.0, 1.0) / 2
        return cos(q) to sin(q)
    }

    /**
     * Picks whichever of the incoming tempo, its double or its half gives a ratio closest to 1, so
     * half-time tracks match; e.g. 120 against 62 returns about 0.968.
     */
    fun rapportTempo(sortant: Double?, entrant: Double?): Double? {
        if (sortant == null || entrant == null || sortant <= 0 || entrant <= 0) return null
        return listOf(entrant, entrant * 2, entrant / 2).minBy { abs(sortant / it - 1) }
            .let { sortant / it }
    }

    /**
     * A missing tempo scores 1.0, which places it behind any close match.
     */
    fun ecartTempo(sortant: Double?, entrant: Double?): Double =
        rapportTempo(sortant, entrant)?.let { abs(it - 1) } ?: 1.0

    /**
     * Smallest tempo gap among the first fenetre candidates, with the earlier index winning ties;
     * 0 when there are none.
     */
    fun choisirSuivant(bpmCourant: Double?, candidats: List<Double?>, fenetre: Int = FENETRE_CHOIX): Int =
        candidats.take(fenetre).indices
            .sortedWith(compareBy({ ecartTempo(bpmCourant, candidats[it]) }, { it }))
            .firstOrNull() ?: 0

    /**
     * The ratio is rounded to four decimals when it lies within ECART_TEMPO of 1, otherwise speed
     * stays 1.0; a ratio of 1.08 plays at normal speed.
     */
    fun vitesseEntrante(sortant: Double?, entrant: Double?, actif: Boolean = true): Double {
        if (!actif) return 1.0
        val r = rapportTempo(sortant, entrant) ?: return 1.0
        return if (abs(r - 1) <= ECART_TEMPO) (r * 10000).roundToLong() / 10000.0 else 1.0
    }

    /**
     * Moves linearly from depart to 1.0 over RETOUR_VITESSE_S; e.g. depart 1.04 at s=4 gives 1.02.
     */
    fun vitesseRetour(depart: Double, s: Double): Double =
        depart + (1.0 - depart) * (s / RETOUR_VITESSE_S).coerceIn(0.0, 1.0)

    const val RETOUR_VITESSE_S = 8.0

    const val ATTENTE_NOUVELLE_MS = 150L

    /**
     * Sum of squared samples per full TRAME frame; a trailing partial frame is dropped.
     */
    fun energies(pcm: ShortArray): LongArray {
        val n = pcm.size / TRAME
        val e = LongArray(n)
        for (i in 0 until n) {
            var somme = 0L
            for (j in i * TRAME until (i + 1) * TRAME) {
                val v = pcm[j].toLong()
                somme += v * v
            }
            e[i] = somme
        }
        return e
    }

    // Tempo from the autocorrelation of the rising energy between frames.
    fun bpm(pcm: ShortArray, fs: Int = FS): Double? {
        val e = energies(pcm)
        // Needs 200 frames, about 2.3 s at FS.
        if (e.size < 200) return null
        val n = e.size - 1
        val flux = LongArray(n) { max(0L, e[it + 1] - e[it]) }
        val trames = fs.toDouble() / TRAME
        // At FS there are about 86.13 frames per second, so lags run from 25 (200 BPM) to 87 (60
        // BPM).
        val lagMin = (60 * trames / BPM_MAX).toInt()
        val lagMax = ceil(60 * trames / BPM_MIN).toInt()
        if (flux.all { it == 0L } || lagMax >= n / 2) return null
        val r = HashMap<Int, Double>()
        // One extra lag on each side gives the interpolation its neighbours.
        for (lag in lagMin - 1..lagMax + 1) {
            var s = 0.0
            for (i in 0 until n - lag) s += flux[i].toDouble() * flux[i + lag]
            r[lag] = s
        }
        // Ties go to the smaller lag, i.e. the faster tempo.
        val meilleur = (lagMin..lagMax).maxWith(compareBy<Int> { r.getValue(it) }.thenByDescending { it })
        if (r.getValue(meilleur) <= 0.0) return null
        // Parabolic interpolation around the peak.
        val avant = r.getValue(meilleur - 1)
        val pic = r.getValue(meilleur)
        val apres = r.getValue(meilleur + 1)
        val courbure = avant - 2 * pic + apres
        val decalage = (if (courbure == 0.0) 0.0 else (avant - apres) * 0.5 / courbure).coerceIn(-0.5, 0.5)
        // Lag 43 with no offset at FS gives about 120.2 BPM.
        return (trames * 600.0 / (meilleur + decalage)).roundToLong() / 10.0
    }

    // One flag per 50 ms block: true when its mean power is above SEUIL_DB.
    fun fortes(pcm: ShortArray, fs: Int): BooleanArray {
        val pas = max(1, (fs * 0.05).toInt())
        // Mean squared amplitude matching SEUIL_DB below full scale; blocks are 551 samples long
        // at FS.
        val seuil = (32768 * 10.0.pow(SEUIL_DB / 20)).pow(2)
        val n = (pcm.size + pas - 1) / pas
        return BooleanArray(n) { i ->
            val debut = i * pas
            val fin = min(pcm.size, (i + 1) * pas)
            var somme = 0.0
            for (j in debut until fin) {
                val v = pcm[j].toDouble()
                somme += v * v
            }
            somme / max(1, fin - debut) > seuil
        }
    }

    /**
     * Gaps under SILENCE_MIN become 0, and the result is null when nothing is loud; a first loud
     * block at index 8 gives 0.4 s.
     */
    fun silenceDebut(pcm: ShortArray, fs: Int): Double? {
        val i = fortes(pcm, fs).indexOfFirst { it }
        if (i < 0) return null
        val s = i * 0.05
        return if (s >= SILENCE_MIN) (s * 100).roundToLong() / 100.0 else 0.0
    }

    fun silenceFin(pcm: ShortArray, fs: Int): Double? {
        val i = fortes(pcm, fs).indexOfLast { it }
        if (i < 0) return null
        val s = pcm.size.toDouble() / fs - (i + 1) * 0.05
        return if (s >= SILENCE_MIN) (s * 100).roundToLong() / 100.0 else 0.0
    }

    /**
     * When a duration is known and fin lies under 5 s past debut, both bounds are dropped.
     */
    fun bornes(debut: Double, fin: Double?, duree: Double?): Pair<Double, Double?> =
        if (duree != null && fin != null && fin - debut < 5.0) 0.0 to null
        else debut to fin

    fun debutFondu(a: AnalyseMorceau?, dureeS: Double, fonduS: Double): Double =
        max(0.0, (a?.fin ?: dureeS) - fonduS)

    fun echangeDevant(ecartMs: Long): Boolean =
        ecartMs in -ECHANGE_DERRIERE_MAX_MS..ECHANGE_DEVANT_MAX_MS

    /**
     * Narrower than echangeDevant's -15..25 ms; rattrapage returns null for offsets in this
     * window.
     */
    fun echangeSur(ecartMs: Long): Boolean =
        ecartMs in -ECART_TOLERE_MS..ECART_DEVANT_TOLERE_MS

}
