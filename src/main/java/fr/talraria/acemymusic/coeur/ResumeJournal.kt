package fr.talraria.acemymusic.coeur

import java.util.Locale

/**
 * Lecture humaine du journal des enchaînements. Le journal garde des faits
 * bruts (millisecondes, indicateurs) ; ce fichier les met en phrases.
 */
object ResumeJournal {

    /**
     * Ce qui s'est passé depuis [depuisMs]. Compte les enchaînements notés
     * et détaille ceux qui sont ratés, groupés par cause quand elle se lit
     * (ou « signalé à la main » quand seul le signalement les marque).
     */
    fun texte(entrees: List<EntreeJournal>, depuisMs: Long, quand: String = "aujourd'hui"): String {
        // Entries stamped exactly at depuisMs are counted.
        val ecoutes = entrees.filter { it.quand >= depuisMs }
        val rates = ecoutes.filter { it.rate }
        // Checked first: an empty window also has no rated entries, so "no entries" must win over
        // "none rated".
        if (ecoutes.isEmpty()) return "Aucun enchaînement noté $quand."
        if (rates.isEmpty()) return "${ecoutes.size} enchaînement${pluriel(ecoutes.size)} $quand, aucun raté."

        // Le détail reprend les causes reconnues ; ce qui est signalé à la
        // main sans cause reconnue reste « signalé à la main ».
        val detail = rates.groupingBy { e ->
            if (e.marque && RegleRate.cause(e) == null) null else RegleRate.cause(e)
        }
            .eachCount()
            .entries
            .sortedByDescending { it.value }
            .joinToString(", ") { (cause, n) ->
                "$n ${cause?.libelle ?: "signalé à la main"}"
            }

        return "${rates.size} enchaînement${pluriel(rates.size)} raté${pluriel(rates.size)} " +
            "$quand : $detail."
    }

    /**
     * Only counts above 1 take an "s": 0 and 1 stay singular.
     */
    private fun pluriel(n: Int) = if (n > 1) "s" else ""

    /** « artiste – titre » d'un morceau (« ? » s'il manque). */
    fun titre(t: TitreJournal?) = t?.let {
        // Blank parts are dropped, so an empty artist gives just the title; if both are blank, the
        // result is "?".
        listOf(it.artiste, it.titre).filter { x -> x.isNotBlank() }.joinToString(" – ")
    }?.ifEmpty { "?" } ?: "?"

    /**
     * Le plan noté à l'avance, phrases avec les nombres. Les lignes dont
     * la donnée manque sont omises ; dans les paires (tempos, sonie, gain),
     * la valeur absente s'écrit « ? ».
     */
    fun lignePlan(e: EntreeJournal): List<String> {
        val p = e.plan
        return buildList {
            add("Analyse : sortant ${oui(p.analyseSortant)}, entrant ${oui(p.analyseEntrant)}")
            p.blancFinSortantMs?.let { add("Blanc de fin du sortant : $it ms") }
            p.blancDebutEntrantMs?.let { add("Blanc de début de l'entrant : $it ms") }
            if (p.bpmSortant != null || p.bpmEntrant != null) {
                // toInt truncates, so 127.9 BPM prints as 127.
                val s = p.bpmSortant?.toInt()?.toString() ?: "?"
                val i = p.bpmEntrant?.toInt()?.toString() ?: "?"
                add("Tempos : $s → $i BPM")
            }
            // Zero is a planned dry cut, distinct from null, which means no plan.
            add(when (val f = p.fonduPrevuMs) {
                null -> "Aucun plan"
                0L -> "Enchaînement sec prévu"
                else -> "Fondu prévu : $f ms"
            })
            p.sortieMs?.let { add("Sortie prévue à $it ms") }
            p.entreeMs?.let { add("Entrée prévue à $it ms") }
            p.decision?.let { add("Décision : $it${p.cas?.let { c -> " ($c)" } ?: ""}") }
            p.raison?.let { add("Raison : $it") }
            if (p.sonieSortantLufs != null || p.sonieEntrantLufs != null) {
                val s = p.sonieSortantLufs ?: "?"
                val i = p.sonieEntrantLufs ?: "?"
                add("Sonie : $s → $i LUFS" +
                    (p.ecartLu?.let { " (écart $it LU)" } ?: ""))
            }
            if (p.gainSortantDb != null || p.gainEntrantDb != null) {
                val s = p.gainSortantDb ?: "?"
                val i = p.gainEntrantDb ?: "?"
                // A null limiter flag counts as inactive; the note appears only when at least one
                // flag is true.
                val limiteur = if (p.limiteurSortant == true || p.limiteurEntrant == true) {
                    " (limiteur actif : " + listOfNotNull(
                        "sortant".takeIf { p.limiteurSortant == true },
                        "entrant".takeIf { p.limiteurEntrant == true }
                    ).joinToString(" et ") + ")"
                } else ""
                add("Gain appliqué : $s → $i dB$limiteur")
            }
            if (p.analyseEnFond) add("Analyse en fond au moment du plan")
            // The attempt line is shown only when at least one side was tried.
            if (p.tentativesSortant > 0 || p.tentativesEntrant > 0)
                add("Analyses lancées : ${p.tentativesSortant} → ${p.tentativesEntrant}")
        }
    }

    /** Les chiffres du passage tel que l'appli l'a entendu. */
    fun ligneReel(e: EntreeJournal): List<String> {
        val r = e.reel
        return buildList {
            // Order matters: a cut wins over a fade, and a fade wins over a dry cut, even if
            // several flags are set.
            add(when {
                r.coupure -> "Coupure"
                r.fondu -> "Fondu de ${r.dureeMs ?: "?"} ms"
                r.sec -> "Enchaînement sec"
                else -> "Sans fondu"
            })
            r.ecartPointMs?.let { add("Écart au point prévu : $it ms") }
            r.blancEntenduMs?.let { add("Blanc entendu : $it ms") }
            r.retardPrechargementMs?.let { add("Retard de préchargement : $it ms") }
            if (r.analyseEnFond) add("Analyse en fond pendant le passage")
            e.ecouteS?.let {
                // Locale.ROOT keeps a dot as the decimal separator, so 12.34 prints as "12.3".
                add("Écouté ${"%.1f".format(Locale.ROOT, it)} s (${e.issue ?: "?"})")
            }
            // Cause reconnue et signalement manuel, montrés à part.
            RegleRate.cause(e)?.let { add("Cause : ${it.libelle}") }
            if (e.marque) add("Signalé comme raté")
        }
    }

    private fun oui(b: Boolean) = if (b) "oui" else "absente"
}
