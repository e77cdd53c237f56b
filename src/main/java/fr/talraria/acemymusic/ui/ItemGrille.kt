/*
 * Draws one grid cell: it takes the theme label and its screens at index i and passes them to
 * CarteTheme, along with the current verification state and the requested set. Toggling a screen
 * is delegated to depot::basculer.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import fr.talraria.acemymusic.coeur.EtatVerifications
import fr.talraria.acemymusic.coeur.Verification
import fr.talraria.acemymusic.donnees.DepotVerifications

/**
 * Une fiche de la grille : la carte d'un theme avec ses ecrans a verifier.
 */
private class ItemGrille(
    private val items: List<Pair<String, List<Verification>>>,
    private val demandees: Set<String>,
    private val depot: DepotVerifications,
    private val etat: State<EtatVerifications>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        val (libelle, ecrans) = items[i]
        // Reading the state here makes the cell recompose when the verifications change.
        val etat = etat.value
        CarteTheme(
            theme = libelle,
            liste = ecrans,
            etat = etat,
            demandees = demandees,
            basculer = depot::basculer
        )
    }
}
