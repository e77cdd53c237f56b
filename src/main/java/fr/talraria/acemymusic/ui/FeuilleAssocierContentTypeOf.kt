/*
 * Adapts a content-type function on elements into a lookup by list index.
 */
package fr.talraria.acemymusic.ui

internal class FeuilleAssocierContentTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
