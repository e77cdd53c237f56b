/*
 * Widens a transition plan so that the two tracks overlap for at least CHEVAUCHEMENT_MIN seconds.
 * Spoken, radio and no-fade cases pass through unchanged, as do plans with no end and plans that
 * already overlap enough.
 */
package fr.talraria.acemymusic.coeur

import kotlin.math.max
import kotlin.math.min

object EnchainementSerre {
    const val CHEVAUCHEMENT_MIN = 2.0
    const val FONDU_SORTIE_MIN = 1.5
    const val MONTEE = 0.3

    fun serrer(p: RegleEnchainement.Plan): RegleEnchainement.Plan {
        val parle = p.cas == "parle" || p.cas.endsWith("-radio") ||
            p.cas.startsWith("radio") || p.cas == "sans-fondu"
        if (parle) return p
        val fin = p.fin ?: return p
        val sortie = p.sortie ?: fin
        if (fin - sortie >= CHEVAUCHEMENT_MIN) return p

        // E.g. fin 10.0 and sortie 9.2 give sortieHaute 8.0 and duree 2.0, with a fonduSortie from
        // 1.5 up to 2.0.
        val sortieHaute = max(0.0, fin - CHEVAUCHEMENT_MIN)
        val duree = fin - sortieHaute
        return p.copy(
            cas = "${p.cas}-serre",
            sortie = sortieHaute,
            entree = p.entree,
            chevauchement = duree,
            fonduSortie = min(duree, max(p.fonduSortie, FONDU_SORTIE_MIN)),
            montee = max(p.montee, MONTEE),
            courbe = "lineaire",
        )
    }
}
