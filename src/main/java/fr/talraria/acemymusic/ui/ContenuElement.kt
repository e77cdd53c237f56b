package fr.talraria.acemymusic.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import fr.talraria.acemymusic.coeur.decouvertes.TitreDecouvert
import fr.talraria.acemymusic.lecture.LecteurDecouvertes

class ContenuElement(private val items: List<TitreDecouvert>, private val lecteur: LecteurDecouvertes, private val etat: State<*>, private val titres: MutableState<List<TitreDecouvert>>) {
    @Composable operator fun invoke(scope: LazyGridItemScope, i: Int) {
        // The play action is kept across recompositions while the player and index stay the same
        val jouer = remember(lecteur, i) { JouerTitre(lecteur, i, titres) }
        // Only the card whose index equals the screen state's index is marked current; the cast
        // fails unless etat holds a LecteurDecouvertes.Etat.
        CarteDecouverte(items[i], i == (etat.value as LecteurDecouvertes.Etat).index, jouer)
    }
}
