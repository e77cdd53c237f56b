/*
 * Turns a grid position into the key of the item there.
 */
package fr.talraria.acemymusic.ui

private class CleElementGrille(private val key: (Any?) -> Any, private val items: List<Any?>) {
    /**
     * An index outside items throws before key is called.
     */
    operator fun invoke(i: Int) = key(items[i])
}
