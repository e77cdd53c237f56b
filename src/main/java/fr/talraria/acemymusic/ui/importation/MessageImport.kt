/*
 * Shows one message as a lazy-list item in the theme's error colour, tagged so UI tests can find
 * it. The text is shown as given.
 */
package fr.talraria.acemymusic.ui.importation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

@Composable
public fun LazyItemScope.MessageImport(message: String) {
    Text(
     text = message,
     modifier = Modifier.testTag("import-message"),
     color = MaterialTheme.colorScheme.error,
    )
}
