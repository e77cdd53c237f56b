/*
 * Adapts a per-element key function to an index by reading the element at that position.
 */
package fr.talraria.acemymusic.ui

import fr.talraria.acemymusic.coeur.Verification

private class CleItem(
    private val cle: (Pair<String, List<Verification>>) -> Any,
    private val items: List<Pair<String, List<Verification>>>
) : (Int) -> Any? {
    override fun invoke(index: Int) = cle(items[index])
}
