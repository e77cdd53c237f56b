package fr.talraria.acemymusic.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

/**
 * La carte des empreintes acoustiques de la grille « Santé de la bibliothèque ».
 */
internal class ItemCarteEmpreintes(
    private val onMessage: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        // Only the message callback is passed; the bilan plays no part here.
        CarteEmpreintes(onMessage)
    }
}
