/*
 * Wraps a per-correction key function as an index-based one, resolving each index through items.
 */
package fr.talraria.acemymusic.ui

import fr.talraria.acemymusic.coeur.menage.Correction

private class LotAvecApercuItemKey(
    private val key: (Correction) -> Any,
    private val items: List<Correction>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = key(items[index])
}
