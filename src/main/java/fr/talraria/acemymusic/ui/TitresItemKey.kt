/*
 * Turns a grid index into the key of the title at that index.
 */
package fr.talraria.acemymusic.ui

import fr.talraria.acemymusic.coeur.Manquants

private class TitresItemKey(private val cles: (Manquants.Classe) -> Any?, private val liste: List<Manquants.Classe>) :
    (Int) -> Any? {
    override fun invoke(i: Int) = cles(liste[i])
}
