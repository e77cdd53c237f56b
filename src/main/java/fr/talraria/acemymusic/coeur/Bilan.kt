/*
 * Tallies ok, problem and not-done counts; total sums the three.
 */
package fr.talraria.acemymusic.coeur

data class Bilan(val ok: Int, val problemes: Int, val nonFaites: Int) {
    val total: Int get() = ok + problemes + nonFaites
}
