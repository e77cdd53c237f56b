/*
 * Holds an accept-or-refuse outcome. The factories leave motif null on acceptance and
 * nombreTrouves at zero on refusal.
 */
package fr.talraria.contrat.mymusic1

data class Reponse(
    val acceptee: Boolean,
    val nombreTrouves: Int = 0,
    val motif: String? = null,
) {
    companion object {
        fun acceptee(nombreTrouves: Int) = Reponse(acceptee = true, nombreTrouves = nombreTrouves)
        fun refusee(motif: String) = Reponse(acceptee = false, motif = motif)
    }
}
