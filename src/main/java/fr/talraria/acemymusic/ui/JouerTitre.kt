/*
 * Play action: when run, starts the player on the list held in titres at that moment, from the
 * fixed index i.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.runtime.MutableState

import fr.talraria.acemymusic.coeur.decouvertes.TitreDecouvert
import fr.talraria.acemymusic.lecture.LecteurDecouvertes

class JouerTitre(private val lecteur: LecteurDecouvertes, private val i: Int, private val titres: MutableState<List<TitreDecouvert>>) : Function0<Unit> {
    override fun invoke() { lecteur.jouer(titres.value, i) }
}
