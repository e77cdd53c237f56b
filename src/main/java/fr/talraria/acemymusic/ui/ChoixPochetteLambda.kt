/*
 * Adapts ajouterPochettes to a LazyGridScope function so the grid builder can call it with its
 * scope, alongside the fixed preview state, app, artist, title and etat held here.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableState
import fr.talraria.acemymusic.RadiosApp

class ChoixPochetteLambda(private val apercu: MutableState<PochetteProposee?>, private val app: RadiosApp, private val artiste: String, private val titre: String, private val etat: MutableState<ChagementDePochette>) : Function1<LazyGridScope, Unit> {
    override fun invoke(scope: LazyGridScope) {
        ajouterPochettes(
            apercu = apercu,
            app = app,
            artiste = artiste,
            titre = titre,
            etat = etat,
            scope = scope
        )
    }
}
