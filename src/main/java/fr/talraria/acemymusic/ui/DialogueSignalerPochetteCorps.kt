/*
 * Renders the body of the cover-report dialog. It recomposes on the `fait` and `motif` states it
 * is given: before the report it shows a radio list that writes the chosen reason into `motif`,
 * and afterwards it shows a confirmation text.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.talraria.acemymusic.coeur.MotifPochette

@Composable
internal fun DialogueSignalerPochetteCorps(
    artiste: String,
    titre: String,
    fait: MutableState<Boolean>,
    motif: MutableState<MotifPochette>,
) {
    // Scrolls so the text and every reason row stay reachable in a short dialog.
    Column(Modifier.verticalScroll(rememberScrollState())) {
        if (fait.value) {
            Text(
                "Elle ne sera plus proposée pour ce titre sur ce téléphone ; la source suivante " +
                    "prend le relais. Si ce téléphone est relié au site, la référence de l'image " +
                    "(adresse ou MBID, jamais l'image) lui est signalée.",
            )
        } else {
            Text(
                "Pour « ${listOf(artiste, titre).filter(String::isNotBlank).joinToString(" — ")} » :",
                style = MaterialTheme.typography.bodyMedium,
            )
            // One row per `MotifPochette` entry, in declaration order; the selected row is the one
            // equal to `motif.value`.
            for (choix in MotifPochette.entries) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .selectable(
                            selected = motif.value == choix,
                            onClick = { motif.value = choix },
                        )
                        .padding(vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(
                        selected = motif.value == choix,
                        onClick = { motif.value = choix },
                    )
                    Text(choix.libelle)
                }
            }
        }
    }
}
