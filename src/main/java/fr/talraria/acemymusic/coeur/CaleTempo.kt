/*
 * Decides whether the crossfade from the outgoing track into the next one can be beat-aligned and,
 * if so, builds a Plan with the fade start, fade length, incoming start point and incoming speed.
 * evaluer runs ordered checks: both analyses present, tempos known, confidence at least
 * CONFIANCE_MIN, beat grids known, tempo ratio near 1, enough useful length, and the incoming
 * first beat near its start. The first failure returns an Evaluation with a null plan and a French
 * reason that embeds resume of both analyses. plan simply keeps evaluer's plan, and the object
 * holds no mutable state.
 */
package fr.talraria.acemymusic.coeur

import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor

object CaleTempo {

    /**
     * Missing confidence is read as 0.0, so an analysis without one always fails this threshold.
     */
    const val CONFIANCE_MIN = 0.5
    const val ECART_MAX = 0.08
    /**
     * The fade may take at most one third of the outgoing track's useful length.
     */
    const val PART_MAX = 1.0 / 3.0
    /**
     * nombreDeTemps stops halving at this beat count and returns null if it still does not fit.
     */
    const val TEMPS_MIN = 16

    const val ATTENTE_ENTRANT_TEMPS = 2.0

    const val AVANCE_CALAGE_MS = 4500L

    /**
     * The two tempos and grid origins (outgoing tempsFin, incoming tempsDebut) that a phase-locked
     * plan was aligned on.
     */
    data class Calage(
        val bpmSortant: Double,
        val tempsSortant: Double,
        val bpmEntrant: Double,
        val tempsEntrant: Double,
    )

    data class Evaluation(val plan: Plan?, val raison: String)

    /**
     * Returns the speed factor only when both tempos, both confidences of at least CONFIANCE_MIN
     * and both grid points exist and the ratio from Enchainement.rapportTempo is within about 0.08
     * of 1, otherwise null.
     */
    fun vitesseEntrant(sortant: AnalyseSon.Resultat, entrant: AnalyseSon.Resultat): Double? {
        val bpmS = sortant.bpm ?: return null
        val bpmE = entrant.bpm ?: return null
        if ((sortant.confiance ?: 0.0) < CONFIANCE_MIN) return null
        if ((entrant.confiance ?: 0.0) < CONFIANCE_MIN) return null
        if (sortant.tempsFin == null || entrant.tempsDebut == null) return null
        val rapport = Enchainement.rapportTempo(bpmS, bpmE) ?: return null
        // Écart maximal accepté, avec une petite marge d'arrondi
        return if (abs(rapport - 1.0) <= 0.080000001) rapport else null
    }

    /**
     * Example: temps 64, period 0.5 s, useful 40 s gives a 13.3 s limit; 64 beats (32 s) halves to
     * 32 (16 s), then to 16 (8 s), which fits, so 16.
     */
    fun nombreDeTemps(superposition: Superposition, utileS: Double, periodeS: Double): Int? {
        var n = superposition.temps
        while (n * periodeS > PART_MAX * utileS && n > TEMPS_MIN) n /= 2
        return if (n * periodeS <= PART_MAX * utileS) n else null
    }

    // Dernier temps de la grille (origine t0, période p) situé avant t
    fun tempsAvant(t: Double, t0: Double, p: Double): Double =
        t0 + floor((t - t0) / p + 1e-9) * p

    private fun formatBpm(x: Double?): String =
        if (x == null) "?" else "%.1f".format(Locale.ROOT, x)

    private fun formatConfiance(x: Double?): String =
        if (x == null) "?" else "%.2f".format(Locale.ROOT, x)

    /**
     * A null analysis or field prints "?"; Locale.ROOT keeps a decimal point whatever the device
     * locale.
     */
    fun resume(sortant: AnalyseSon.Resultat?, entrant: AnalyseSon.Resultat?): String =
        "sortant ${formatBpm(sortant?.bpm)} BPM (confiance ${formatConfiance(sortant?.confiance)})" +
            ", entrant ${formatBpm(entrant?.bpm)} BPM (confiance ${formatConfiance(entrant?.confiance)})"

    fun plan(
        superposition: Superposition,
        blancs: Boolean,
        sortant: AnalyseSon.Resultat,
        dureeSortantS: Double,
        entrant: AnalyseSon.Resultat,
    ): Plan? = evaluer(superposition, blancs, sortant, dureeSortantS, entrant).plan

    private fun evaluerNon(sortant: AnalyseSon.Resultat?, entrant: AnalyseSon.Resultat?, cause: String) =
        Evaluation(null, "calé : non, $cause (${resume(sortant, entrant)})")

    fun evaluer(
        superposition: Superposition,
        blancs: Boolean,
        sortant: AnalyseSon.Resultat?,
        dureeSortantS: Double,
        entrant: AnalyseSon.Resultat?,
    ): Evaluation {
        if (sortant == null) return evaluerNon(sortant, entrant, "analyse du son du morceau qui finit pas encore faite")
        if (entrant == null) return evaluerNon(sortant, entrant, "analyse du son du morceau suivant pas encore faite")
        val bpmS = sortant.bpm
        val bpmE = entrant.bpm
        if (bpmS == null || bpmE == null) return evaluerNon(sortant, entrant, "tempo inconnu")
        if ((sortant.confiance ?: 0.0) < CONFIANCE_MIN || (entrant.confiance ?: 0.0) < CONFIANCE_MIN) {
            return evaluerNon(sortant, entrant, "confiance du tempo sous $CONFIANCE_MIN")
        }
        val tempsSortant = sortant.tempsFin
        val tempsEntrant = entrant.tempsDebut
        if (tempsSortant == null || tempsEntrant == null) {
            return evaluerNon(sortant, entrant, "grille des temps inconnue")
        }
        // evaluer has already rejected every other cause, so a null speed is reported as a tempo
        // gap; a ratio of 1.10 reads "10.0 %".
        val vitesse = vitesseEntrant(sortant, entrant)
            ?: run {
                val rapport = Enchainement.rapportTempo(bpmS, bpmE)
                return evaluerNon(sortant, entrant,
                    "écart de tempo de ${formatBpm(abs((rapport ?: 1.0) - 1.0) * 100)} % au-delà de 8 %")
            }
        // Beat period in seconds, e.g. 120 BPM gives 0.5 s.
        val pSortant = 60.0 / bpmS
        // With blancs, the analysed sound start and end bound the useful part instead of 0 and the
        // full duration.
        val utileDebut = if (blancs && sortant.debut != null) sortant.debut else 0.0
        val finSortant = if (blancs && sortant.fin != null) sortant.fin else dureeSortantS
        // The fade ends on the last outgoing beat at or before the useful end: origin 1.2, period
        // 0.5, end 180.0 gives floor(357.6) = 357 beats, so 179.7 s; the 1e-9 in tempsAvant keeps
        // a time lying exactly on a beat from dropping one.
        val tempsCaleSortant = tempsAvant(finSortant, tempsSortant, pSortant)
        val n = nombreDeTemps(superposition, finSortant - utileDebut, pSortant)
            ?: return evaluerNon(sortant, entrant, "morceau trop court pour un fondu de $TEMPS_MIN temps")
        val duree = n * pSortant
        // Starting exactly n periods earlier puts the fade start on a beat too.
        val depart = tempsCaleSortant - duree
        if (depart < utileDebut) {
            return evaluerNon(sortant, entrant, "début du fondu avant le début utile du morceau")
        }
        val utileFin = if (blancs && entrant.debut != null) entrant.debut else 0.0
        // The incoming first beat must sit at or after its useful start and no more than two
        // outgoing periods times the speed later, e.g. 0.5 × 2 × 1.02 = 1.02 s.
        if (tempsEntrant < utileFin - 1e-6 || tempsEntrant - utileFin > 2 * pSortant * vitesse) {
            return evaluerNon(sortant, entrant, "premier temps de l'entrant trop loin de son début")
        }
        val calage = Calage(bpmS, tempsSortant, bpmE, tempsEntrant)
        // Times are rounded to milliseconds and the speed to four decimals, the same value shown
        // in the reason.
        return Evaluation(
            Plan(
                debutFonduMs = Math.round(depart * 1000),
                dureeMs = Math.round(duree * 1000),
                departEntrantMs = Math.round(tempsEntrant * 1000),
                vitesseEntrant = Math.round(vitesse * 10_000) / 10_000.0,
                calerPhase = true,
                calage = calage,
            ),
            "calé : oui, $n temps, vitesse de l'entrant ${formatConfiance(Math.round(vitesse * 10_000) / 10_000.0)}" +
                " (${resume(sortant, entrant)})",
        )
    }

    /**
     * Announced tempo is the outgoing BPM rounded; null without a plan or its calage.
     */
    fun tempoAnnonce(p: Plan?): Int? = p?.calage?.let { Math.round(it.bpmSortant).toInt() }

    /**
     * Samples Enchainement.vitesseRetour over 8 s; the default step yields 33 points, and a huge
     * step still gives 0 and pasS.
     */
    fun courbeRetour(depart: Double, pasS: Double = 0.25): List<Pair<Double, Double>> {
        val nombre = maxOf(1, Math.round(8.0 / pasS).toInt())
        return (0..nombre).map { i ->
            val t = i * pasS
            t to Enchainement.vitesseRetour(depart, t)
        }
    }
}
