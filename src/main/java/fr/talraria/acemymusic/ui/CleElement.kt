/*
 * Maps a list index to the key computed for that item.
 */
package fr.talraria.acemymusic.ui

private class CleElement(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
