/*
 * Turns a per-item key lambda into an index-to-key function over `items`.
 */
package fr.talraria.acemymusic.ui

private class ItemsKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
