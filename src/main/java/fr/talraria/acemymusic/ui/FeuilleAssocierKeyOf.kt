/*
 * Adapts a key function on elements into a lookup by list index.
 */
package fr.talraria.acemymusic.ui

internal class FeuilleAssocierKeyOf(
    private val key: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
