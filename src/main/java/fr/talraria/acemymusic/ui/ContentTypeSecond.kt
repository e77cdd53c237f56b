/*
 * Turns a per-item content-type lambda into an index-based function by reading `items[index]`.
 */
package fr.talraria.acemymusic.ui

private class ContentTypeSecond<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // An index outside `items` throws `IndexOutOfBoundsException`.
        return contentType(items[index])
    }
}
