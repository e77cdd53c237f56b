package fr.talraria.acemymusic.coeur

import kotlin.math.min

/**
 * Superposition intelligente : étire le recouvrement d'un plan
 * d'enchaînement jusqu'à la durée réglée. Les cas parlés, radio, sans
 * fondu ou calés restent inchangés.
 */
object SuperpositionIntelligente {

    /** Étend le recouvrement du plan si possible.
     *
     * @param p le plan d'enchaînement.
     * @param cibleS la durée de superposition réglée.
     * @param debutUtileS le début utile du titre.
     * @return le plan éventuellement ajusté, sinon inchangé. */
    fun appliquer(
        p: RegleEnchainement.Plan,
        cibleS: Double,
        debutUtileS: Double,
    ): RegleEnchainement.Plan {
        if (p.cas == "parle" ||
            p.cas.endsWith("-radio") ||
            p.cas.startsWith("radio") ||
            p.cas == "sans-fondu" || p.cale
        ) return p
        val fin = p.fin ?: return p
        // Au plus la durée réglée, et au plus un tiers de l'espace entre le
        // début utile et la fin.
        val borne = min(cibleS, (fin - debutUtileS) / 3)
        // For example, fin at 180 s and début utile at 30 s give min(8, 50) = 8 for Normale. borne
        // is zero or less when fin does not pass debutUtileS.
        if (borne <= 0.0) return p
        // Déjà au moins cette amplitude → rien ne bouge.
        if (p.chevauchement >= borne - 0.05) return p
        // A second call returns the plan unchanged, because chevauchement now equals borne.
        return p.copy(
            cas = "${p.cas}-superpose",
            fin = fin - borne,
            fonduSortie = borne,
            montee = borne,
            chevauchement = borne,
            courbe = "puissance",
        )
    }
}
