/*
 * Key function that returns null for every element, whatever its value.
 */
package fr.talraria.acemymusic.ui

private object CleParDefaut : (Any?) -> Nothing? {
    override fun invoke(element: Any?): Nothing? = null
}
