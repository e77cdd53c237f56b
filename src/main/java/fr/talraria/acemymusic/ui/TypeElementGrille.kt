/*
 * Looks up the content type of the grid item at an index.
 */
package fr.talraria.acemymusic.ui

private class TypeElementGrille(private val contentType: (Any?) -> Any?, private val items: List<Any?>) {
    operator fun invoke(i: Int) = contentType(items[i])
}
