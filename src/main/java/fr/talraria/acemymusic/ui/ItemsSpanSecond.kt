/*
 * Adapts a per-item grid span lambda, which takes `LazyGridItemSpanScope` as its receiver, into a
 * function of the scope and an item index.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class ItemsSpanSecond<T>(
    private val span: LazyGridItemSpanScope.(T) -> GridItemSpan,
    private val items: List<T>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {

    /**
     * The scope is passed as the receiver, and the index must fall within `items`.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(scope, items[index])
    }
}
