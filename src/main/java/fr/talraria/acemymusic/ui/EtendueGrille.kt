/*
 * Adapts a span function that takes an item into the index-based span callback a lazy grid
 * expects: it looks up the item at the index in the captured list and forwards the scope
 * unchanged.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Étendue dans la grille de l'élément à la position [index]. */
internal class EtendueGrille(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<*>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope, index: Int
    ): GridItemSpan {
        return span(
            scope, items[index]
        )
    }

}
