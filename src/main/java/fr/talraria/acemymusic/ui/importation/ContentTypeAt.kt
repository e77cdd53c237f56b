/*
 * Adapts a per-item content-type function to index lookup over a fixed item list.
 */
package fr.talraria.acemymusic.ui.importation

class ContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
