package fr.talraria.acemymusic.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

/**
 * La carte des pochettes HD de la grille « Santé de la bibliothèque ».
 */
internal class ItemCartePochettesHd(
    private val onMessage: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        // Needs no bilan data; it reports through the message callback alone.
        CartePochettesHd(onMessage)
    }
}
