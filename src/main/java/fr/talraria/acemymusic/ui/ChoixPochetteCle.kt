/*
 * Maps a grid index to the key computed from the item at that index in items.
 */
package fr.talraria.acemymusic.ui

import fr.talraria.acemymusic.coeur.ImageTrouvee

class ChoixPochetteCle(private val cle: (ImageTrouvee) -> Any?, private val items: List<ImageTrouvee>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = cle(items[index])
}
