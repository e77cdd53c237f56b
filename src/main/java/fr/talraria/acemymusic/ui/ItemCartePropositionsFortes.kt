package fr.talraria.acemymusic.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

/**
 * La carte des propositions fortes de la grille « Santé de la bibliothèque ».
 */
internal class ItemCartePropositionsFortes(
    private val onMessage: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        // Only the message callback reaches this card; nothing comes from the bilan.
        CartePropositionsFortes(onMessage)
    }
}
