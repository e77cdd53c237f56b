/*
 * Draws CarteVersion for the version at a given index of items, as the content of a lazy grid
 * item.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import fr.talraria.acemymusic.coeur.VersionNouveautes

class FeuilleItemContent(
    private val items: List<VersionNouveautes>,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // The index must lie within items, since it is used directly to look up the entry.
        val v = items[index]
        CarteVersion(v)
    }
}
