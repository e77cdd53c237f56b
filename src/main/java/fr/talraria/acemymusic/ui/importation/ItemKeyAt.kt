/*
 * Adapts a per-item key function to index lookup over a fixed list.
 */
package fr.talraria.acemymusic.ui.importation

class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
