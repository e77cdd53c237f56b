/*
 * Adapts a per-element content-type function to an index by reading the element at that position;
 * the result may be null.
 */
package fr.talraria.acemymusic.ui

import fr.talraria.acemymusic.coeur.Verification

private class TypeItem(
    private val contentType: (Pair<String, List<Verification>>) -> Any?,
    private val items: List<Pair<String, List<Verification>>>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
