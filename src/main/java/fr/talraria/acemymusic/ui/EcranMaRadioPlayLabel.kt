/*
 * Builds the contents of a play button's row: a play icon padded 4 dp on its end, followed by
 * "Écouter" and the radio's name.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fr.talraria.acemymusic.coeur.ConfigMaRadio

private class EcranMaRadioPlayLabel(
    private val cfg: ConfigMaRadio,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The icon has no contentDescription because the text beside it already names the action.
        Icon(
            imageVector = Icons.Default.PlayArrow,
            contentDescription = null,
            modifier = Modifier.padding(end = 4.dp),
        )
        Text("Écouter " + cfg.nom)
    }
}
