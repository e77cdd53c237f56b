/*
 * Builds the two checkbox entries of a dropdown menu as a composable function object that is
 * called with the menu's column scope. Each entry reads its flag from the constructor and reports
 * the flipped flag through its paired callback. The caller therefore holds the state and must
 * recreate this object with the new values before the boxes change.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

internal class TaguerDropdownMenuContent(
    private val changerRanger: (Boolean) -> Unit, private val ranger: Boolean,
    private val changerPochette: (Boolean) -> Unit, private val pochette: Boolean
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // A click toggles the current value; the box beside the label only shows it.
        DropdownMenuItem(
            text = { Text(OptionsTaguer.RANGER) },
            onClick = { changerRanger(!ranger) },
            modifier = Modifier.testTag("taguer-ranger"),
            leadingIcon = { Checkbox(checked = ranger, onCheckedChange = null) },
        )
        // This entry has the same shape as the first, and its own test tag lets UI tests find it
        // apart from the other.
        DropdownMenuItem(
            text = { Text(OptionsTaguer.POCHETTE) },
            onClick = { changerPochette(!pochette) },
            modifier = Modifier.testTag("taguer-pochette"),
            leadingIcon = { Checkbox(checked = pochette, onCheckedChange = null) },
        )
    }
}
