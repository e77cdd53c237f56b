/*
 * Maps a grid index to the content type computed from the item at that index.
 */
package fr.talraria.acemymusic.ui

import fr.talraria.acemymusic.coeur.ImageTrouvee

class ChoixPochetteTypeContenu(private val typeContenu: (ImageTrouvee) -> Any?, private val items: List<ImageTrouvee>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = typeContenu(items[index])
}
