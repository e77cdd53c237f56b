package fr.talraria.acemymusic.coeur

import java.util.Locale

/**
 * Jugement prudent de la fin réelle du son, indépendant de la durée du fichier.
 */
object FinPrudente {

    /**
     * Instant (en secondes depuis l'époque Unix) avant lequel une écoute peut être jugée suspecte.
     */
    const val REGLES_DEPUIS_S: Long = 1_795_651_200L

    /** Écart minimal (s) entre la durée et la fin pour juger une fin suspecte. */
    const val ECART_SUSPECT_S: Double = 4.0

    /** Niveau (dBFS) sous lequel le son est tenu pour silencieux. */
    const val SILENCE_VRAI_DB: Double = -60.0

    /**
     * Fin vraie à partir de l'enveloppe de fin [envFin], qui commence à [departFinS] avec un pas
     * de [pasS] : juste après le dernier échantillon au-dessus de [SILENCE_VRAI_DB], arrondie.
     * Null si toute l'enveloppe est silencieuse.
     */
    fun finVraie(envFin: DoubleArray, departFinS: Double, pasS: Double = 0.05): Double? {
        // Balayage à rebours : dernier échantillon au-dessus du seuil.
        var i = -1
        // Scanning from the end stops at the last sample above the threshold, so quiet passages
        // earlier in the envelope never move the end.
        for (j in envFin.indices.reversed()) {
            if (envFin[j] > SILENCE_VRAI_DB) {
                i = j
                break
            }
        }
        // An empty envelope also returns null here.
        if (i < 0) return null
        // The end is placed just after that sample, e.g. departFinS 100.0, i 39, pasS 0.05 gives
        // 100 + 40 × 0.05 = 102.0, then rounded by AnalyseSon.r2.
        return AnalyseSon.r2(departFinS + (i + 1) * pasS)
    }

    /**
     * Repousse la fin mesurée jusqu'à [finVraieS] quand celle-ci la dépasse de plus de 0,25 s ;
     * la queue garde sa valeur ou, à défaut, prend l'ancienne fin.
     */
    fun corriger(r: AnalyseSon.Resultat, finVraieS: Double?): AnalyseSon.Resultat {
        val finSure = r.fin ?: return r
        val f = finVraieS ?: return r
        // The end is only ever pushed later; a true end within 0.25 s of the measured one leaves
        // the result as it is.
        if (f > finSure + 0.25) {
            // Type "F" is kept, any other type becomes "R".
            return r.copy(
                fin = f,
                queue = r.queue ?: finSure,
                finType = if (r.finType == "F") "F" else "R",
            )
        }
        return r
    }

    /**
     * Fin suspecte : écoute antérieure à [REGLES_DEPUIS_S] et durée dépassant la fin de plus de
     * [ECART_SUSPECT_S] secondes.
     */
    fun suspecte(dureeS: Double?, finS: Double?, leS: Long): Boolean =
        leS < REGLES_DEPUIS_S &&
            dureeS != null && finS != null && dureeS - finS > ECART_SUSPECT_S

    /**
     * Ligne de journal résumant le jugement de fin d'un morceau : fin mesurée, passage parlé de
     * fin, durée coupée et plan éventuel.
     */
    fun journal(
        dureeFichierS: Double,
        son: AnalyseSon.Resultat?,
        parles: PassagesParles.Resultat?,
        coupeFinMs: Long?,
        plan: String?,
        enregistrement: Boolean = false,
    ): String {
        // A personal recording returns this line alone, whatever the analysis or cut.
        if (enregistrement) {
            return "fin : enregistrement personnel, joué en entier (${f1(dureeFichierS)} s), ni coupe ni fondu"
        }
        val finMesuree = son?.fin
        val morceaux = buildList {
            if (son != null && finMesuree != null) {
                add(
                    "fin utile ${f1(finMesuree)} s (silence sous -60 dBFS après, type ${son.finType ?: "?"}" +
                        "${son.queue?.let { ", queue depuis ${f1(it)} s" } ?: ""})",
                )
            } else {
                add("pas d'analyse du son : fin du fichier")
            }
            parles?.debutFermeture?.let {
                add("passage parlé de fin de ${f1(it)} s (non coupé : dernier quart d'un morceau)")
            }
        }
        // The cut is the file duration minus the cut point, e.g. 200.0 s and coupeFinMs 195500
        // give 4.5 s.
        val coupe = coupeFinMs?.let { dureeFichierS - it / 1000.0 }
        // Under 0.05 s either way counts as nothing cut.
        val decoupage =
            if (coupe == null || kotlin.math.abs(coupe) < 0.05) "rien coupé" else "coupé ${f1(coupe)} s"
        val suffixePlan = plan?.let { " ; $it" } ?: ""
        return "fin : fichier ${f1(dureeFichierS)} s, ${morceaux.joinToString(" ; ")}, $decoupage$suffixePlan"
    }

    // Formatage à un chiffre après la virgule, indépendant de la locale.
    private fun f1(x: Double): String = String.format(Locale.ROOT, "%.1f", x)
}
