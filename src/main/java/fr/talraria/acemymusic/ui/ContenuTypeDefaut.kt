/*
 * Content-type function that returns null for any element given.
 */
package fr.talraria.acemymusic.ui

internal object ContenuTypeDefaut : (Any?) -> Nothing? {
    override fun invoke(element: Any?): Nothing? = null
}
