/*
 * Shows a card for the tags the app has stored but not yet written to files, and hides it while
 * there are none. The stored tags are read as lifecycle-aware state, so the card's count updates
 * as they change. Its button sets a local flag that shows ListeTagsConnus, and the list's onFermer
 * callback clears that flag.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.getRadios

/**
 * Carte « Tags connus ». Elle propose l'ouverture de la liste des tags mémorisés,
 * et n'est pas affichée quand aucun tag n'est connu.
 */
@Composable
fun CarteTagsConnus() {
    val context = LocalContext.current
    // Collection pauses while the lifecycle is below STARTED, and each new emission recomposes the
    // card.
    val connus by getRadios(context).tagsConnus.tous.collectAsStateWithLifecycle()
    // Because this return comes before remember, the ouvert state leaves composition while the
    // list is empty. When tags reappear, the card starts closed again.
    if (connus.isEmpty()) return
    var ouvert by remember { mutableStateOf(false) }
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("carte-tags-connus"),
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(text = "🏷", style = MaterialTheme.typography.headlineSmall)
            Text(
                text = LibellesTagsConnus.titre(connus.size),
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                text = "Tags trouvés et rangés dans l'appli, pas encore écrits dans les fichiers.",
                style = MaterialTheme.typography.bodySmall,
            )
            OutlinedButton(
                onClick = { ouvert = true },
                modifier = Modifier.testTag("action-tags-connus"),
            ) { Text("Connus") }
        }
    }
    // The list is emitted beside the Card, not inside it.
    if (ouvert) {
        ListeTagsConnus(fermer = { ouvert = false })
    }
}
