/*
 * Provides the undo button's row content: only the arrow symbol when compact is true, otherwise
 * the arrow followed by the full label.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class TaguerUndoLabel(
    private val compact: Boolean
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(text = if (compact) "↶" else "↶ Annuler le lot")
    }
}
