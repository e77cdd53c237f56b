package fr.talraria.acemymusic.coeur

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round
import kotlin.math.roundToLong

/**
 * Arbitre d'enchainement. PUR. Aucun import Android.
 *
 * Repond a quatre questions :
 *
 *   1. Quel plan de chevauchement ?     `plan`
 *   2. Quelle courbe de gains ?         `gains`
 *   3. Quel format d'ordre confie ?     `versAncien`
 *   4. Quel mode quand la valeur ne dit rien ? `versMode`
 *
 * Les cotes sans analyse exploitable recoivent le secours `fondu-fixe`.
 */
object RegleEnchainement {

    /** Recul maximal de la sortie dans une reverberation, s. */
    const val RESPIRATION_MAX = 1.5

    /** Confiance minimale du tempo, des deux cotes, pour caler les grilles. */
    const val CONFIANCE_MIN = 0.5

    /** Duree du fondu court quand l'entree n'attaque pas en fondu, s. */
    const val FONDU_COURT = 1.0

    /** Chevauchement maximal, s. */
    const val CHEVAUCHEMENT_MAX = 8.0

    /**
     * Ecart de tempo relatif maximal pour caler les grilles. L'ecart s'evalue
     * de tempo a tempo, au double et a la moitie (correction d'octave).
     */
    const val ECART_TEMPO = 0.04

    /** Fondu applique du cote d'une radio, s. */
    const val FLUX_FONDU = 1.0

    /** Chevauchement maximal quand un des cotes parle, s. */
    const val PARLE_UN_MAX = 1.0

    /** Cote d'une decision : duree (s), analyse si connue, voix, radio. */
    data class Cote(
        val duree: Double? = null,
        val analyse: AnalyseSon.Resultat? = null,
        val parle: Boolean = false,
        val flux: Boolean = false,
    )

    /**
     * Plan d'enchainement. Valeurs de `cas` :
     *  sans-fondu      aucun fondu demande.
     *  radio-fichier   le sortant est une radio.
     *  parle           les deux cotes parlent : pas de chevauchement.
     *  fondu-naturel   la fin sortante est un fondu, l'entree demarre dans la queue.
     *  reverberation   la fin sortante reverbere, l'entree demarre dans la queue.
     *  fondu-court     fondu court avant la fin.
     *  sec             l'entree attaque en fondu : aucun chevauchement.
     *  fondu-fixe      fondu impose ou secours sans analyse.
     * Suffixe `-radio` quand l'entrant est une radio.
     */
    data class Plan(
        val cas: String,
        val sortie: Double?,         // debut du chevauchement, s
        val fin: Double?,            // fin de sortie, s
        val chevauchement: Double,   // duree du chevauchement, s
        val fonduSortie: Double,     // duree du fondu de sortie, s
        val entree: Double?,         // depart de l'entree, s
        val montee: Double,          // duree de montee de l'entree, s
        val courbe: String,          // "lineaire" | "puissance"
        val cale: Boolean,           // la sortie a ete calee sur la grille de l'entree
    )

    /** Valeur de plan arrondie. */
    private fun r2(v: Double?): Double? = v?.let { AnalyseSon.r2(it) }

    /** Ecart de tempo normalise (0 = meme rythme) apres correction octave. */
    private fun ecartTempo(a: Double, b: Double): Double {
        // Pick whichever of b, twice b or half b is closest to a, so a tempo read at double or
        // half speed still matches. With a=120 and b=61, 122 wins and the gap is about 0.016,
        // under ECART_TEMPO.
        val x = listOf(b, b * 2.0, b / 2.0)
            .minBy { kotlin.math.abs(a / it - 1.0) }
        return kotlin.math.abs(a / x - 1.0)
    }

    /** Bornes de travail d'un cote : la fenetre d'analyse, ou le fichier nu. */
    private fun bornes(c: Cote, blancs: Boolean): Pair<Double, Double?> = Pair(
        if (blancs && c.analyse != null) (c.analyse.debut ?: 0.0) else 0.0,
        if (blancs && c.analyse?.fin != null) c.analyse.fin else c.duree,
    )

    private fun plan(
        cas: String,
        sortie: Double?,
        fin: Double?,
        fonduSortie: Double,
        entree: Double?,
        montee: Double,
        courbe: String = "lineaire",
        cale: Boolean = false,
    ): Plan {
        // Chevauchement : de la sortie a la fin, ou le fondu de sortie sans bornes.
        val ecart = if (sortie != null && fin != null) max(0.0, fin - sortie) else 0.0
        // With no bounds at all (radio, unknown end), the overlap is the fade itself. With only
        // one bound it is 0.
        val chevauchement = if (sortie == null && fin == null) max(fonduSortie, 0.0) else ecart
        // r2 keeps non-null input non-null, so these !! always succeed.
        return Plan(cas, r2(sortie), r2(fin), r2(chevauchement)!!,
            r2(fonduSortie)!!, r2(entree), r2(montee)!!, courbe, cale)
    }

    /**
     * Plan d'enchainement de deux cotes.
     *
     * @param mode     le mode retenu
     * @param fonduFixe la duree reglee par l'utilisateur
     * @param blancs    enchainer sur les blancs (bornes de l'analyse)
     */
    fun plan(mode: ModeEnchainement, fonduFixe: Double, blancs: Boolean, sortant: Cote, entrant: Cote): Plan {
        // Un cote radio n'a ni analyse ni bornes connues.
        val rs = if (sortant.flux) null else sortant.analyse
        val re = if (entrant.flux) null else entrant.analyse
        // An outgoing radio has no known end: f is null.
        val (deb, f) = if (sortant.flux) Pair(0.0, null) else bornes(sortant, blancs)
        val d = if (entrant.flux) null else bornes(entrant, blancs).first

        if (mode == ModeEnchainement.SANS)
            return plan("sans-fondu", f, f, 0.0, d, 0.0)

        // Chaque cote fichier doit porter son analyse (type de fin, attaque).
        val capable = (sortant.flux || rs?.finType != null) &&
            (entrant.flux || re?.attaque != null)
        if (mode != ModeEnchainement.FIXE && capable) {
            if (sortant.flux) return plan("radio-fichier", null, null, FLUX_FONDU, d, 0.0)
            if (f == null) return plan("fondu-fixe", null, null, fonduFixe, d, fonduFixe, "puissance")
            val montee = if (entrant.flux) FLUX_FONDU else 0.0
            // Cannot be null here: capable without flux requires rs.finType.
            val ra = rs!!
            if (sortant.parle && entrant.parle) return plan("parle", f, f, 0.0, d, montee)

            val cas: String
            var sortie: Double
            var fonduSortie: Double
            if (ra.finType == "F") {
                // Fondu naturel : l'entree demarre dans la queue, au plus CHEVAUCHEMENT_MAX avant la fin.
                sortie = max(ra.queue ?: f, f - CHEVAUCHEMENT_MAX)
                cas = "fondu-naturel"
                fonduSortie = 0.0
            } else if (ra.finType == "R") {
                // Reverberation : l'entree demarre dans la moitie de la queue, bornee a RESPIRATION_MAX.
                val decroche = ra.queue ?: f
                // Half of the tail, at most 1.5 s. With f=200 and queue=197 this gives 198.5. With
                // queue=199 it gives 199.5.
                sortie = f - min(RESPIRATION_MAX, (f - decroche) / 2.0)
                cas = "reverberation"
                fonduSortie = 0.0
            } else if (entrant.flux || re?.attaque != "F") {
                sortie = f - FONDU_COURT
                fonduSortie = FONDU_COURT
                cas = "fondu-court"
            } else {
                // L'entree attaque en fondu : aucun chevauchement.
                cas = "sec"
                sortie = f
                fonduSortie = 0.0
            }

            // Une voix ne se chevauche que brievement.
            if (sortant.parle || entrant.parle) {
                sortie = max(sortie, f - PARLE_UN_MAX)
                // Keeps the fade within the shortened overlap.
                fonduSortie = min(fonduSortie, f - sortie)
            }
            // Never start before the start of the analysed window.
            var ss = max(deb, sortie)
            var cale = false
            if (!entrant.flux && f - ss > 0.0 && re != null && d != null) {
                val calee = caler(ra, re, ss, f, d)
                if (calee != null) {
                    // The aligned start can fall one beat earlier or later than sortie, so it is
                    // bounded by deb again and the fade is trimmed to fit.
                    ss = max(deb, calee)
                    fonduSortie = min(fonduSortie, f - ss)
                    cale = true
                }
            }
            return plan(if (entrant.flux) "$cas-radio" else cas, ss, f, fonduSortie, d, montee, "lineaire", cale)
        }

        // Fondu impose : puissance constante, borne a 12 s et au tiers du morceau sortant.
        val df = fonduFixe.coerceIn(0.0, 12.0)
        if (sortant.flux) return plan("fondu-fixe", null, null, df, d, df, "puissance")
        // The fade is at most a third of the usable length. With f=30, deb=0 and df=12 it is 10.
        // With f null it stays df.
        val jumeau = if (f == null) df else min(df, max(0.0, f - deb) / 3.0)
        return plan("fondu-fixe", f?.let { max(deb, it - jumeau) }, f, jumeau, d, jumeau, "puissance")
    }

    /**
     * Cale la sortie sur la grille de battements du sortant pour que le premier
     * temps de l'entrant tombe sur un temps du sortant. null si les tempos ne
     * sont pas fiables ou pas compatibles, ou si le chevauchement depasserait
     * CHEVAUCHEMENT_MAX.
     */
    private fun caler(
        sa: AnalyseSon.Resultat, ea: AnalyseSon.Resultat,
        sortie: Double, fin: Double, entree: Double,
    ): Double? {
        val bs = sa.bpm ?: return null
        val be = ea.bpm ?: return null
        if (bs <= 0.0 || be <= 0.0) return null
        if ((sa.confiance ?: 0.0) < CONFIANCE_MIN || (ea.confiance ?: 0.0) < CONFIANCE_MIN) return null
        val uf = sa.tempsFin ?: return null
        val ud = ea.tempsDebut ?: return null
        if (ecartTempo(bs, be) > ECART_TEMPO) return null
        // Distance entre le depart de l'entree et son premier temps.
        val u = ud - entree
        // An incoming start that is already past its first beat cannot be aligned.
        if (u < 0.0) return null
        val battement = 60.0 / bs
        val cible = sortie + u
        // Whole number of beats from the outgoing last beat to the target, so the grid is extended
        // past tempsFin. At 120 bpm (0.5 s), uf=200 and cible=201.3 give 2.6, which rounds to 3.
        // kotlin.math.round sends ties to the even integer.
        val tour = round((cible - uf) / battement)
        // Le temps le plus proche de la cible d'abord, a egalite le plus tot.
        val candidats = listOf(0, -1, 1)
            .sortedWith(compareBy<Int>({ abs(uf + (tour + it) * battement - cible) }, { it }))
        for (k in candidats) {
            // Start the incoming side u seconds before an outgoing beat, so its first beat lands
            // on that beat.
            val s = uf + (tour + k) * battement - u
            val chevauchement = fin - s
            // Tolerance sur l'arrondi du plafond.
            if (chevauchement > 0.0 && chevauchement <= CHEVAUCHEMENT_MAX + 1e-9) return s
        }
        return null
    }

    /**
     * Gains (sortant, entrant), 0..1, au t seconde du chevauchement.
     * Courbe "puissance" : puissance constante sur tout le chevauchement.
     * Sinon le sortant descend lineairement sur fonduSortie jusqu'a la fin du
     * chevauchement, et l'entrant monte lineairement sur `montee`.
     */
    fun gains(t: Double, p: Plan): Pair<Double, Double> {
        val duree = p.chevauchement
        if (p.courbe == "puissance" && duree > 0.0) return Enchainement.gains(t / duree)
        // The outgoing side stays at 1 until duree - fonduSortie, then falls linearly to 0 at the
        // end of the overlap. With duree=1, fonduSortie=1 and t=0.25, the gain is 0.75.
        val fs = if (t >= duree) 0.0 else if (p.fonduSortie <= 0.0) 1.0
            else ((duree - t) / p.fonduSortie).coerceIn(0.0, 1.0)
        // With montee 0 or less, the incoming side plays at full gain from the start.
        val gn = if (p.montee <= 0.0) 1.0 else (t / p.montee).coerceIn(0.0, 1.0)
        return fs to gn
    }

    /** Conversion vers le plan en millisecondes ; null sans sortie ou sans chevauchement. */
    fun versAncien(p: Plan): fr.talraria.acemymusic.coeur.Plan? {
        val s = p.sortie ?: return null
        // Seconds become whole milliseconds: 12.345 becomes 12345.
        if (p.chevauchement <= 0.0) return null
        return fr.talraria.acemymusic.coeur.Plan(s.times(1000).roundToLong(), p.chevauchement.times(1000).roundToLong(),
            p.entree?.times(1000)?.roundToLong(), 1.0, false, p)
    }

    /**
     * Le mode depuis la valeur enregistree, a defaut depuis l'ancien reglage
     * d'enchainement.
     */
    fun versMode(valeur: String?, ancienEnchainer: Boolean?): ModeEnchainement =
        ModeEnchainement.de(valeur) ?: if (ancienEnchainer == false)
            ModeEnchainement.SANS else ModeEnchainement.INTELLIGENT

    /**
     * Le mode au lancement : sans valeur reconnue, TEMPO, sauf si l'ancien
     * reglage refusait l'enchainement.
     */
    fun modeAuLancement(valeur: String?, ancienEnchainer: Boolean?): ModeEnchainement =
        if (ModeEnchainement.de(valeur) != null || ancienEnchainer == false) versMode(valeur, ancienEnchainer)
        else ModeEnchainement.TEMPO
}
