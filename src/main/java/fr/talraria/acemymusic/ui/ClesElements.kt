/*
 * Maps a list index to the key computed for that element.
 */
package fr.talraria.acemymusic.ui

internal class ClesElements(private val key : (Any?) -> Any?, private val items : List<Any?>):(Int)->Any?{
    override fun invoke(index: Int): Any? = key(items[index])
}
