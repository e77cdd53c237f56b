@file:JvmName("CacheBiblioKt")

package fr.talraria.acemymusic.coeur

/**
 * Tri par clé calculée une fois par élément (Schwartzian transform) : la clé
 * (artiste_cle, année, genre…) n'est jamais recalculée par comparaison.
 * Le tri est stable.
 */
fun <T, C : Comparable<C>> List<T>.trierParCle(descendant: Boolean = false, cle: (T) -> C): List<T> {
    // The key function runs exactly once per element.
    val paires = map { it to cle(it) }
    var comparateur = Comparator<Pair<T, C>> { a, b -> compareValues(a.second, b.second) }
    // Equal keys keep their input order even when sorting descending.
    if (descendant) comparateur = comparateur.reversed()
    return paires.sortedWith(comparateur).map { it.first }
}
