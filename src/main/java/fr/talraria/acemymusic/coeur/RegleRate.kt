package fr.talraria.acemymusic.coeur

/**
 * Arbitre du blame. PUR. Aucun import Android.
 *
 * Decide si une [EntreeJournal] compte comme un enchainement rate, et pour
 * quelle cause.
 */
object RegleRate {

    /** Retard de prechargement au-dela duquel le suivant n'etait pas pret, ms. */
    const val RETARD_MAX_MS = 1_500L

    /** Blanc entendu au-dela duquel l'enchainement est rate, ms. */
    const val BLANC_MAX_MS = 1_500L

    /** Part minimale du fondu prevu qui doit avoir ete tenue. */
    const val FONDU_COURT = 0.5

    /** Ecart maximal au point d'enchainement, ms. */
    const val ECART_POINT_MAX_MS = 2_000L

    /** Modes qui exigent l'analyse des deux cotes. */
    private val MODES_ANALYSE = setOf("tempo", "intelligent")

    /**
     * La cause portee par le journal si elle existe, deduite sinon.
     * null pour un lancement sain.
     */
    fun cause(e: EntreeJournal): CauseEcart? {
        // A cause written in the journal wins, even a voluntary one.
        e.causeEcart?.let { return it }

        // Un mode a analyse alors qu'une analyse manquait au plan.
        if (e.mode in MODES_ANALYSE && (!e.plan.analyseSortant || !e.plan.analyseEntrant))
            return CauseEcart.ANALYSE_ABSENTE

        // A missing delay counts as 0. Exactly 1500 ms is still on time.
        if ((e.reel.retardPrechargementMs ?: 0L) > RETARD_MAX_MS)
            return CauseEcart.SUIVANT_PAS_PRET

        if (ecartMesure(e)) return CauseEcart.AUTRE

        return null
    }

    /** Compte-t-il contre la credibilite ? */
    fun est(e: EntreeJournal): Boolean {
        // Un lancement marque compte toujours ; sinon seule une cause non volontaire compte.
        if (e.marque) return true
        val cause = cause(e) ?: return false
        // Voluntary causes do not count against credibility.
        return !cause.volontaire
    }

    // Ecart constate a l'ecoute.
    private fun ecartMesure(e: EntreeJournal): Boolean {
        val reel = e.reel
        if (reel.coupure) return true
        if ((reel.blancEntenduMs ?: 0L) > BLANC_MAX_MS) return true
        // Early or late, only the size of the gap matters.
        if ((reel.ecartPointMs ?: 0L).let { kotlin.math.abs(it) } > ECART_POINT_MAX_MS) return true
        val prevu = e.plan.fonduPrevuMs ?: 0L
        // With no measured duration, the fade counts as fully held. With prevu=4000, a tenu of
        // 1800 is under 2000 and fails.
        val tenu = reel.dureeMs ?: prevu
        // Fondu tenu moins de la moitie de sa duree prevue.
        if (reel.fondu && prevu > 0 && tenu < prevu * FONDU_COURT) return true
        // Un fondu etait prevu, mais il n'y a eu ni fondu ni enchainement sec.
        if (!reel.fondu && !reel.sec && prevu > 0) return true
        return false
    }
}
