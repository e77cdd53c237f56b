/*
 * Shows the crash card of the settings: traces read from JournalPlantages are listed, each
 * selectable, and two buttons copy them all to the clipboard or erase them. The list is loaded
 * into local Compose state when the card enters composition, and both buttons read that same
 * state, so both are disabled while it is empty. Erasing clears the journal first, then empties
 * the state so the card redraws without reading storage again.
 */
package fr.talraria.acemymusic.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import fr.talraria.acemymusic.donnees.JournalPlantages

/** Nombre maximal de caractères affichés par trace ; la copie garde la trace entière. */
private const val AFFICHE = 3_000

@Composable
fun CartePlantages() {
    val context = LocalContext.current
    // remember without keys reads the journal once each time the card enters composition, so a
    // crash recorded while the card stays shown appears only after the card leaves and comes back.
    var traces by remember { mutableStateOf(JournalPlantages.toutes(context)) }

    Carte("Plantages") {
        Text(
            "Si l'appli se ferme ou ne répond plus, la cause est gardée ici au redémarrage : " +
                "copiez-la dans un ticket ou dans le rapport de vérifications. Elle reste sur " +
                "ce téléphone, rien n'est envoyé.",
            style = MaterialTheme.typography.bodySmall,
        )
        if (traces.isEmpty()) {
            Text(
                "Aucun plantage relevé.",
                modifier = Modifier.testTag("plantages-aucun"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        for (trace in traces) {
            SelectionContainer {
                // Only the first AFFICHE characters are shown, so a 5,000-character trace displays
                // its first 3,000.
                Text(
                    trace.take(AFFICHE),
                    modifier = Modifier.testTag("plantages-trace"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Copies the full traces, not the truncated text, joined by a dashed separator: traces
            // "a" and "b" give "a", a blank line, "---", a blank line, then "b".
            OutlinedButton(
                onClick = {
                    context.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(
                        ClipData.newPlainText("Plantages", traces.joinToString("\n\n---\n\n")),
                    )
                    Toast.makeText(context, "Trace copiée.", Toast.LENGTH_SHORT).show()
                },
                modifier = Modifier.testTag("plantages-copier"),
                enabled = traces.isNotEmpty(),
            ) { Text("Copier la trace") }
            TextButton(
                onClick = {
                    JournalPlantages.effacer(context)
                    traces = emptyList()
                },
                enabled = traces.isNotEmpty(),
            ) { Text("Effacer") }
        }
    }
}
