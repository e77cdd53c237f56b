/*
 * Wraps an item-based span rule as the index-based function the grid expects, looking up
 * items[index] for each cell.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import fr.talraria.acemymusic.coeur.ImageTrouvee

class ChoixPochetteSpan(private val span: (LazyGridItemSpanScope, ImageTrouvee) -> GridItemSpan, private val items: List<ImageTrouvee>) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
