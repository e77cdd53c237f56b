/*
 * Gives the span of the grid item at an index by passing that item to span.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class EtendueElementGrille(private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan, private val items: List<Any?>) {
    /**
     * The scope is passed on so span can use values such as maxLineSpan.
     */
    operator fun invoke(scope: LazyGridItemSpanScope, i: Int) = span(scope, items[i])
}
