/*
 * Maps a list index to the content type of that element.
 */
package fr.talraria.acemymusic.ui

internal class TypesElements(private val contentType : (Any?) -> Any?, private val items : List<Any?>):(Int)->Any?{
    override fun invoke(index: Int): Any? = contentType(items[index])
}
