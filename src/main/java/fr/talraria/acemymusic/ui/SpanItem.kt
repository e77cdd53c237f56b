/*
 * Adapts a per-element span function to the grid's index-based span callback, calling it as an
 * extension on the supplied scope.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import fr.talraria.acemymusic.coeur.Verification

// Etendue d'un element de la grille, calculee a partir de l'element a cette position.
private class SpanItem(
    private val span: LazyGridItemSpanScope.(Pair<String, List<Verification>>) -> GridItemSpan,
    private val items: List<Pair<String, List<Verification>>>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * index must be a valid index into items.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int) =
        scope.span(items[index])
}
