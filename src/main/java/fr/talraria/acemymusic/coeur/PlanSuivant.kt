package fr.talraria.acemymusic.coeur

/**
 * Choix du plan d'enchaînement vers le morceau suivant.
 */
object PlanSuivant {

    /** Raison lisible du plan choisi. */
    fun raison(
        r: ReglagesEnchainement,
        sortant: PisteEnchainement,
        entrant: PisteEnchainement,
        dureeLueMs: Long,
    ): String {
        val mode = "mode ${r.mode.code}"
        return if (r.mode != ModeEnchainement.TEMPO) "$mode : pas de calage sur le tempo"
        else {
            // The time in seconds counts coupeMs plus the duration already played.
            val temps = (sortant.coupeMs + dureeLueMs) / 1000.0
            "$mode, ${CaleTempo.evaluer(r.superposition, r.blancs, sortant.son, temps, entrant.son).raison}"
        }
    }

    fun choisir(
        r: ReglagesEnchainement,
        sortant: PisteEnchainement,
        entrant: PisteEnchainement,
        dureeLueMs: Long,
    ): Plan {
        val totalMs = sortant.coupeMs + dureeLueMs
        val temps = totalMs / 1000.0
        // Sons analysés des deux côtés : calage sur le tempo si le mode le demande,
        // sinon règle d'enchaînement serrée puis superposée.
        if (r.mode.analyseLeSon && sortant.son != null && entrant.son != null) {
            if (r.mode == ModeEnchainement.TEMPO) {
                // A null calage falls through to the rule path.
                CaleTempo.plan(r.superposition, r.blancs, sortant.son, temps, entrant.son)
                    ?.let { return it }
            }
            // Always evaluated in INTELLIGENT mode whatever r.mode is, and the entrant side
            // carries no time.
            val susceptible = RegleEnchainement.plan(
                ModeEnchainement.INTELLIGENT,
                r.fonduS,
                r.blancs,
                RegleEnchainement.Cote(temps, sortant.son, Parole.parle(sortant.genre, temps)),
                RegleEnchainement.Cote(null, entrant.son, Parole.parle(entrant.genre, null)),
            )
            // A "fondu-fixe" case skips tightening and goes to the fallback path.
            if (susceptible.cas != "fondu-fixe") {
                val plan = EnchainementSerre.serrer(susceptible)
                val tenu = SuperpositionIntelligente.appliquer(
                    plan,
                    r.superposition.secondes,
                    if (r.blancs) sortant.son!!.debut ?: 0.0 else 0.0,
                )
                // Without an old-style plan, the rule is carried with zero duration and a start at
                // Long.MAX_VALUE. The journal then records "sec".
                return RegleEnchainement.versAncien(tenu)
                    ?: Plan(
                        debutFonduMs = Long.MAX_VALUE,
                        dureeMs = 0L,
                        departEntrantMs = null,
                        vitesseEntrant = 1.0,
                        calerPhase = false,
                        regle = tenu,
                    )
            }
        }
        // Sinon : repli sur la fin connue du sortant, puis plan d'après les analyses.
        repli(r, sortant, entrant, totalMs)?.let { return it }
        // totalMs stands in for the outgoing track's duration.
        return PlanEnchainement.plan(r, totalMs, sortant.analyse, entrant.analyse)
    }

    /**
     * Repli quand le son du sortant n'est pas analysé dans un mode qui analyse le
     * son : fondu simple de 3 s au plus, posé sur la fin connue (analyse ou fin
     * rapide). `null` hors de ce cas ou sans fin connue.
     */
    internal fun repli(
        r: ReglagesEnchainement,
        sortant: PisteEnchainement,
        entrant: PisteEnchainement,
        totalMs: Long,
    ): Plan? {
        if (!r.mode.analyseLeSon) return null
        // Applies only when chaining is on and the outgoing sound is not analysed.
        if (!r.enchainer || sortant.son != null) return null
        // Analysed end first, then the quick end; with neither, there is no fallback.
        val finS = sortant.analyse?.fin ?: sortant.finRapideS ?: return null
        // Example: 5 s becomes 3 s and 1.5 s stays 1.5 s. A fade of 0 or less becomes 3 s.
        val puntende = r.copy(
            fonduS = minOf(r.fonduS.takeIf { it > 0.0 } ?: 3.0, 3.0),
            style = StyleEnchainement.SIMPLE,
        )
        // An analysis without an end is replaced by one built from finS.
        val analyseSortant = sortant.analyse?.takeIf { it.fin != null }
            ?: FinRapide.analyse(finS, totalMs / 1000.0)
        val plan = PlanEnchainement.plan(puntende, totalMs, analyseSortant, entrant.analyse)
        return plan.copy(repli = true)
    }
}
