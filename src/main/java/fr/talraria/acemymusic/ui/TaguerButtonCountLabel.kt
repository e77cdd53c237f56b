/*
 * Supplies a button's row content as a composable function object: a single line of text built
 * from the count n, cut with an ellipsis when the row is too narrow.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

internal class TaguerButtonCountLabel(
    private val n: Int
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // For n = 3 the string is "Écrire les 3 cochés".
        val label = "Écrire les " + n + " cochés"
        Text(
            text = label,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
