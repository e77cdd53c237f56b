package fr.talraria.acemymusic.coeur

import kotlin.random.Random

/**
 * Lecture aléatoire par tours, jamais deux fois de suite la même piste. **Pur** : le hasard
 * vient uniquement de [hasard].
 *
 * Chaque tour mélange les [prioritaires] (pondérés par [poids] s'il est fourni) ; avec
 * [completer], le [reste] suit, mélangé à nouveau à chaque tour. Si la première piste d'un
 * tour est la dernière émise, elle est permutée avec sa voisine.
 */
class Melangeur(
    private val prioritaires: List<Morceau>,
    private val reste: List<Morceau>,
    private val completer: Boolean,
    private val hasard: Random = Random.Default,
    /** Poids par piste pour [SourcesMaRadio.melangePondere] (1 par défaut) ;
     *  null = mélange plat ([shuffled]). */
    private val poids: Map<Long, Int>? = null,
) {
    private var dernier: Morceau? = null
    private val file = ArrayDeque<Morceau>()

    val vide: Boolean get() = prioritaires.isEmpty() && (!completer || reste.isEmpty())

    private fun nouveauTour() {
        val mélangés = if (poids == null) prioritaires.shuffled(hasard)
            else SourcesMaRadio.melangePondere(prioritaires.map { it to (poids[it.id] ?: 1) }, hasard)
        // The remaining tracks are appended after the priority ones, so within a round every
        // priority track plays first.
        val tour = (mélangés + if (completer) reste.shuffled(hasard) else emptyList()).toMutableList()
        // la dernière piste émise, retrouvée en tête du nouveau tour, est permutée avec sa voisine :
        // jamais la même piste deux fois de suite, à la jointure des tours non plus
        if (tour.size > 1 && dernier != null && tour.first().id == dernier!!.id) {
            // Only the first position is checked. A one-track round cannot swap, so that track
            // repeats.
            val t = tour[0]; tour[0] = tour[1]; tour[1] = t
        }
        file.addAll(tour)
    }

    /** La suivante — null si rien n'est à jouer. */
    fun suivant(): Morceau? {
        if (vide) return null
        // A new round is shuffled only when the queue is drained, so each round is played to its
        // end first.
        if (file.isEmpty()) nouveauTour()
        return file.removeFirst().also { dernier = it }
    }

    /** Jusqu'à [n] pistes suivantes. */
    fun suivants(n: Int): List<Morceau> = buildList {
        // Returns fewer than n tracks when nothing is playable. With n ≤ 0 it returns an empty
        // list.
        repeat(n) { suivant()?.let(::add) }
    }
}
