/*
 * Renders one preview row: the correction at the given index becomes text through ligneApercu,
 * given nomDe, and is shown in small body style.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import fr.talraria.acemymusic.coeur.menage.Correction

private class LotAvecApercuItemContent(
    private val items: List<Correction>,
    private val nomDe: (Long) -> String,
) {
    @Composable
    fun androidx.compose.foundation.lazy.LazyItemScope.Content(index: Int) {
        // index must lie within items, or the list lookup throws.
        val c = items[index]
        val action = ligneApercu(c, nomDe)
        Text(
            text = action,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
