/*
 * Shows one small line in a lazy list that lists the preview's ignored entries, joined by commas.
 */
package fr.talraria.acemymusic.ui.importation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import fr.talraria.acemymusic.coeur.importation.Apercu

@Composable
public fun LazyItemScope.IgnoresImport(apercu: Apercu) {
    Text(
     text = "Archives illisibles ignorées : " + apercu.ignores.joinToString(", "),
     style = MaterialTheme.typography.bodySmall,
    )
}
