/*
 * Draws the header row of a sheet inside a lazy grid item, switching between two views held in the
 * shared tout state. The title takes the remaining width through weight 1f, so a button, when
 * present, sits at the row's end. With tout true, the title reads Toutes les nouveautés and Retour
 * sets tout back to false. Otherwise the title reads Quoi de neuf and Tout voir sets tout to true.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import fr.talraria.acemymusic.coeur.VersionNouveautes

internal class EnteteFeuilleQuoiDeNeuf(
    private val tout: MutableState<Boolean>,
    private val versions: List<VersionNouveautes>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            content = {
                Text(
                    text = if (tout.value) "Toutes les nouveautés" else "Quoi de neuf",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleLarge,
                )
                if (tout.value) {
                    TextButton(
                        onClick = { tout.value = false },
                        content = { Text("Retour") },
                    )
                } else if (versions.isNotEmpty()) {
                    // Tout voir appears only when versions has entries, so an empty list leaves
                    // the title alone in the header.
                    TextButton(
                        onClick = { tout.value = true },
                        modifier = Modifier.testTag("quoi-de-neuf-tout"),
                        content = { Text("Tout voir") },
                    )
                }
            },
        )
    }
}
