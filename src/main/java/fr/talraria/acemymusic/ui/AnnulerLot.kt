/*
 * Shows a button that undoes the latest batch of operations recorded in the radios' journal, and
 * draws nothing when there is none. A click first asks for system consent, then reports either a
 * refusal or the text returned by undoing the batch through message. The occupe flag disables the
 * button while this runs.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.coeur.menage.ReglesOperations
import kotlinx.coroutines.launch

@Composable
fun AnnulerDernierLot(message: (String) -> Unit, court: Boolean = false) {
    val ctx = LocalContext.current
    val radios = getRadios(ctx)
    val version by radios.journal.version.collectAsStateWithLifecycle()
    // Keyed on the journal version, so the latest batch is re-read only when the journal changes.
    val serie = remember(version) { radios.journal.derniereSerie() }
    val systeme = rememberAccordSysteme()
    val scope = rememberCoroutineScope()
    var occupe by remember { mutableStateOf(false) }
    // This check comes after every remember call, so their state survives while the button is
    // hidden.
    if (serie.isEmpty()) return
    TextButton(
        onClick = {
            occupe = true
            scope.launch {
                val accordSysteme = systeme.annulation(radios, serie)
                if (!accordSysteme) {
                    message("Refusé : rien n'a changé.")
                } else {
                    message(radios.lots.annuler(serie))
                }
                // Reached in both branches, so the button is re-enabled once the outcome has been
                // reported.
                occupe = false
            }
        },
        modifier = Modifier.testTag("annuler-lot"),
        enabled = !occupe
    ) {
        Text(
            if (court) "↶"
            else "↶ Annuler le dernier lot (${ReglesOperations.libelle(serie)})"
        )
    }
}
