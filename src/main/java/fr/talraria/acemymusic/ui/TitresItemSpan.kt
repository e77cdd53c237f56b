/*
 * Turns a grid index into the grid span of the title at that index.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import fr.talraria.acemymusic.coeur.Manquants

private class TitresItemSpan(
    private val span: LazyGridItemSpanScope.(Manquants.Classe) -> GridItemSpan,
    private val liste: List<Manquants.Classe>,
) :
    (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The span function runs with the grid's scope as its receiver.
     */
    override fun invoke(scope: LazyGridItemSpanScope, i: Int) = scope.span(liste[i])
}
