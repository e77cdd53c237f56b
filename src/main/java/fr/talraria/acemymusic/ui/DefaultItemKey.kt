/*
 * Key function that ignores its item and always returns null.
 */
package fr.talraria.acemymusic.ui

private object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
