/*
 * Key function that ignores its item and always returns null.
 */
package fr.talraria.acemymusic.ui

object ChoixPochetteCleNulle : Function1<Any, Nothing?> {
    override fun invoke(item: Any) = null
}
