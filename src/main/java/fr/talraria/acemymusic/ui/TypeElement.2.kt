/*
 * Maps a list index to the content type computed for that item.
 */
package fr.talraria.acemymusic.ui

private class TypeElement(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
