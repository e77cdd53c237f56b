/*
 * Turns an (index, title) key lambda into an index-only key function; a null key throws when
 * invoked.
 */
package fr.talraria.acemymusic.ui

import fr.talraria.acemymusic.coeur.decouvertes.TitreDecouvert

class ClefElement(private val key: ((Int, TitreDecouvert) -> Any)?, private val items: List<TitreDecouvert>) : Function1<Int, Any> {
    override fun invoke(i: Int) = key!!.invoke(i, items[i])
}
