/*
 * Turns an (index, title) grid-span lambda into a (scope, index) span function by looking up the
 * title in items.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import fr.talraria.acemymusic.coeur.decouvertes.TitreDecouvert

class EtendueElement(private val span: ((LazyGridItemSpanScope, Int, TitreDecouvert) -> GridItemSpan)?, private val items: List<TitreDecouvert>) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    /**
     * Throws if span is null or if i falls outside items.
     */
    override fun invoke(scope: LazyGridItemSpanScope, i: Int) = span!!.invoke(scope, i, items[i])
}
