package fr.talraria.acemymusic.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

/**
 * La carte des dossiers vides de la grille « Santé de la bibliothèque ».
 */
internal class ItemCarteDossiersVides(
    private val onMessage: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        // Built from the message callback alone, without any bilan counts.
        CarteDossiersVides(onMessage)
    }
}
