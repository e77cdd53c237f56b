/*
 * Draws the grid cell at a given index as a full-width Card holding the Rubrique for that
 * OngletInfos entry, and every cell shares the same DemandeInfos and RadiosViewModel.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

private class OngletItemContent(private val items: List<OngletInfos>,
                                private val d: DemandeInfos,
                                private val modele: RadiosViewModel) :
    @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must lie within items, or the list access throws.
        val it = items[index]
        Card(modifier = Modifier.fillMaxWidth()) {
            Rubrique(it, d, modele)
        }
    }
}
