/*
 * Turns a list index into the key computed for that item.
 */
package fr.talraria.acemymusic.ui

private class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
