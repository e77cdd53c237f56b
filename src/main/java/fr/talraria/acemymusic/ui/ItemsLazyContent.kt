/*
 * Draws one journal entry row for each index that a lazy list asks for.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import fr.talraria.acemymusic.coeur.EntreeJournal

/** Dessine chaque ligne depuis la portée paresseuse. */
class ItemsLazyContent(private val items: List<EntreeJournal>) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or the lookup throws.
        EntreeJournalLigne(items[index])
    }
}
