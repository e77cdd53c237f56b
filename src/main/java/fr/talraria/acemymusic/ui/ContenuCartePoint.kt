/*
 * Draws a CartePoint for the PointNouveaute found at a given grid index.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import fr.talraria.acemymusic.coeur.PointNouveaute

private class ContenuCartePoint(private val items: List<PointNouveaute>) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // An index outside items throws before anything is drawn.
        val item = items[index]
        CartePoint(item)
    }
}
