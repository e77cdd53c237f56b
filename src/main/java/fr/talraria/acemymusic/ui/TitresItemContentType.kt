/*
 * Turns a grid index into the content type of the title at that index.
 */
package fr.talraria.acemymusic.ui

import fr.talraria.acemymusic.coeur.Manquants

private class TitresItemContentType(private val type: (Manquants.Classe) -> Any?, private val liste: List<Manquants.Classe>) :
    (Int) -> Any? {
    override fun invoke(i: Int) = type(liste[i])
}
