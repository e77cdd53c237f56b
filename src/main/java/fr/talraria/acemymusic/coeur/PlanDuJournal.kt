/*
 * Builds the journal record for one transition from the settings, the outgoing and incoming
 * tracks, the chosen plan and its reason. For bounds, tempo and timing, `depuis` prefers the sound
 * analysis (`son`) and falls back to the plain analysis. It passes the same no-fade flag to
 * `decision`, so the label and the fade fields stay consistent.
 */
package fr.talraria.acemymusic.coeur

/**
 * Assemble la fiche du journal d'un changement : ce qui a été vu, le plan
 * choisi, la décision prise, et les gains à régler. Les gains et l'écart de
 * sonie sont arrondis au dixième.
 */
object PlanDuJournal {

    fun depuis(
        r: ReglagesEnchainement,
        sortant: PisteEnchainement,
        entrant: PisteEnchainement,
        totalMs: Long,
        plan: Plan?,
        raison: String?,
        sonieSortant: Double? = null,
        sonieEntrant: Double? = null,
        cibleLufs: Double? = null,
        analyseEnFond: Boolean = false,
        plafondBoostDb: Double = 12.0,
        creteSortant: Double? = null,
        creteEntrant: Double? = null,
    ): PlanJournal {
        // A gain exists only when both the target and the track loudness are known; the boost
        // ceiling is passed on to `GainLecture`.
        val gainSortantDb = if (cibleLufs != null && sonieSortant != null)
            arrondi(GainLecture.normalisationDb(sonieSortant, cibleLufs, plafondBoostDb)) else null
        val gainEntrantDb = if (cibleLufs != null && sonieEntrant != null)
            arrondi(GainLecture.normalisationDb(sonieEntrant, cibleLufs, plafondBoostDb)) else null
        // Seconds become rounded milliseconds, for example 195.4996 s gives 195500 ms.
        val finSonMs = (sortant.son?.fin ?: sortant.analyse?.fin)?.let { Math.round(it * 1000) }
        val debutSonMs = (entrant.son?.debut ?: entrant.analyse?.debut)?.let { Math.round(it * 1000) }
        // Sans fondu : enchaînement désactivé, ou ni règle, ni calage, ni durée de fondu réglée.
        val sansFondu = !(r.enchainer &&
            (plan?.regle != null || plan?.calage != null || !(r.fonduS <= 0.0)))
        // Without a plan this is null; with a plan but no fade it is 0, and a negative plan
        // duration is clamped to 0.
        val dureeMs = plan?.let { if (sansFondu) 0L else it.dureeMs.coerceAtLeast(0) }
        // Exit and entry points are reported only when this is true.
        val fondu = plan != null && plan.dureeMs > 0 && !sansFondu
        // The end silence is the total minus the sound end, floored at 0; for example, 200000 ms
        // with an end at 195.5 s gives 4500.
        return PlanJournal(
            analyseSortant = sortant.son != null || sortant.analyse != null,
            analyseEntrant = entrant.son != null || entrant.analyse != null,
            blancFinSortantMs = finSonMs?.let { (totalMs - it).coerceAtLeast(0) },
            blancDebutEntrantMs = debutSonMs?.let { it.coerceAtLeast(0) },
            bpmSortant = sortant.son?.bpm ?: sortant.analyse?.bpm,
            bpmEntrant = entrant.son?.bpm ?: entrant.analyse?.bpm,
            fonduPrevuMs = dureeMs,
            sortieMs = if (plan != null && fondu) plan.debutFonduMs else null,
            entreeMs = if (plan != null && fondu) plan.departEntrantMs else null,
            raison = raison,
            decision = decision(plan, sansFondu),
            cas = plan?.regle?.cas,
            sonieSortantLufs = sonieSortant,
            sonieEntrantLufs = sonieEntrant,
            ecartLu = if (sonieSortant != null && sonieEntrant != null)
                Math.round((sonieEntrant - sonieSortant) * 10) / 10.0 else null,
            gainSortantDb = gainSortantDb,
            gainEntrantDb = gainEntrantDb,
            limiteurSortant = if (gainSortantDb != null && creteSortant != null)
                GainLecture.limiteurActif(creteSortant, gainSortantDb) else null,
            limiteurEntrant = if (gainEntrantDb != null && creteEntrant != null)
                GainLecture.limiteurActif(creteEntrant, gainEntrantDb) else null,
            analyseEnFond = analyseEnFond,
        )
    }

    /**
     * For example, 3.46 gives 3.5, and −2.25 gives −2.2 because `Math.round` rounds halves upward.
     */
    private fun arrondi(x: Double): Double = Math.round(x * 10) / 10.0

    fun decision(plan: Plan?, sansFondu: Boolean): String = when {
        plan == null -> "aucune"
        // This check comes before the `calage` check, so a zero-length plan is "sec" even if it is
        // aligned.
        sansFondu || plan.dureeMs <= 0 -> "sec"
        // A plan with both `calage` and `regle` is labelled "fondu-cale".
        plan.calage != null -> "fondu-cale"
        plan.regle != null -> "chevauchement"
        else -> "fondu"
    }
}
