/*
 * Adapts a span function taking a grid span scope and a version into one taking an index. It
 * passes the same scope on, together with the version found at that index in items.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import fr.talraria.acemymusic.coeur.VersionNouveautes

class FeuilleItemSpan(
    private val span: Function2<LazyGridItemSpanScope, VersionNouveautes, GridItemSpan>,
    private val items: List<VersionNouveautes>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        i: Int,
    ): GridItemSpan =
        span(
                scope,
                items[i],
        )
}
