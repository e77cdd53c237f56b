/*
 * Shows how many library covers are low resolution or already improved, lets the user start a
 * background search for high-resolution covers, and can write the found covers into the audio
 * files. State flows on the object from getRadios supply the per-file cover states, a progress
 * label for any running task, the write setting and the local library map. Counts only use states
 * whose key is still in the library. A write first asks the system for permission through
 * systeme.ecriture and only then calls pochettesHd.ecrire, while occupe keeps the button disabled.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.coeur.PochetteHd
import fr.talraria.acemymusic.donnees.PochettesHdWorker
import fr.talraria.acemymusic.getRadios
import kotlinx.coroutines.launch

@Composable
fun CartePochettesHd(message: (String) -> Unit) {
    val context = LocalContext.current
    val radios = getRadios(context)
    val etats by radios.pochettesHd.etats.collectAsStateWithLifecycle()
    val enCours by radios.pochettesHd.enCours.collectAsStateWithLifecycle()
    val ecrire by radios.reglages.pochettesHdEcrire.collectAsStateWithLifecycle()
    val bibliotheque by radios.locaux.fiches.collectAsStateWithLifecycle()
    val systeme = rememberAccordSysteme()
    val scope = rememberCoroutineScope()
    var occupe by remember { mutableStateOf(false) }

    // Runs again each time the library map changes. The inventory is skipped while a task is
    // running (enCours is not null), and runCatching swallows any failure so the card still
    // renders.
    LaunchedEffect(bibliotheque) {
        if (enCours == null) runCatching { radios.pochettesHd.inventorier() }
    }
    // Only count the states of files still present in the library.
    val decompte = remember(etats, bibliotheque) {
        PochetteHd.decompte(etats.filterKeys { bibliotheque.containsKey(it) }.values)
    }

    Card(Modifier.fillMaxWidth().testTag("carte-pochettes-hd")) {
        Column(
            Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The headline shows a check mark only when both counts are zero. Otherwise it shows
            // the low-resolution count, so basses=0 with ameliorees=3 shows "0".
            Text(
                if (decompte.basses == 0 && decompte.ameliorees == 0) "✓" else "${decompte.basses}",
                style = MaterialTheme.typography.headlineSmall,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
            )
            // Plurals follow the French rule: 0 and 1 stay singular and only counts above 1 add
            // "s". For example, basses=1 and ameliorees=2 reads "1 pochette en basse résolution ·
            // 2 améliorées".
            Text(
                "${decompte.basses} pochette${if (decompte.basses > 1) "s" else ""} " +
                    "en basse résolution · ${decompte.ameliorees} améliorée${if (decompte.ameliorees <= 1) "" else "s"}",
                modifier = Modifier.testTag("pochettes-hd-decompte"),
                style = MaterialTheme.typography.bodySmall,
            )
            // The label and the indeterminate bar appear only while a task is running.
            enCours?.let {
                Text(it, style = MaterialTheme.typography.labelSmall)
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            if (decompte.basses > 0) {
                // Disabled while a task runs so that a second search is not started from this
                // card.
                OutlinedButton(
                    onClick = {
                        PochettesHdWorker.lancer(context)
                        message("Recherche des pochettes en haute résolution lancée (même image seulement).")
                    },
                    modifier = Modifier.testTag("pochettes-hd-chercher"),
                    enabled = enCours == null,
                ) { Text("Chercher en haute résolution", maxLines = 1) }
            }
            // The write area appears only when some states count as ready to write. The setting
            // decides between the write button and an explanation.
            if (decompte.aEcrire > 0) {
                if (ecrire) {
                    Button(
                        onClick = {
                            occupe = true
                            scope.launch {
                                // The list is fetched at click time, so the number written can
                                // differ from the count shown on the button.
                                val aEcrire = radios.pochettesHd.aEcrire()
                                if (!systeme.ecriture(radios, aEcrire)) {
                                    message("Refusé : rien n'a changé.")
                                    occupe = false
                                    return@launch
                                }
                                // With ecrites=2 and one file left out, the message reads "2
                                // pochettes haute résolution écrites dans les fichiers ; 1
                                // laissée(s) : …". Only the first left-out entry is named.
                                val (ecrites, laissees) = radios.pochettesHd.ecrire(aEcrire)
                                message(
                                    "$ecrites pochette${if (ecrites > 1) "s" else ""} haute résolution " +
                                        "écrite${if (ecrites <= 1) "" else "s"} dans les fichiers" +
                                        (if (laissees.isEmpty()) "" else " ; ${laissees.size} laissée(s) : ${laissees.first()}") +
                                        ". ↶ pour annuler.",
                                )
                                occupe = false
                            }
                        },
                        modifier = Modifier.testTag("pochettes-hd-ecrire"),
                        enabled = !occupe,
                    ) { Text("Écrire dans les ${decompte.aEcrire} fichiers", maxLines = 1) }
                } else {
                    // With the setting off, found covers are only displayed and the files stay
                    // unchanged.
                    Text(
                        "Affichées à la place de la petite ; fichiers inchangés " +
                            "(réglage « Mettre à jour la pochette des fichiers »).",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}
