package fr.talraria.acemymusic.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.lecture.JournalEnchainements
import kotlinx.coroutines.delay

/** Fenêtre pendant laquelle « ça s'est mal enchaîné » reste proposé après un passage. */
private const val FENETRE_MS = 60_000L

/**
 * Le bouton « Ça s'est mal enchaîné » affiché quand un passage vient d'être enchaîné.
 *
 * Un tap marque le dernier passage dans le journal. Disponible seulement dans les
 * [FENETRE_MS] qui suivent le passage, puis il s'efface.
 *
 * La fenêtre de disponibilité vit ici, en UI : le LaunchedEffect ne se relance qu'au
 * changement de passage et attend la fin de la fenêtre pour masquer le bouton.
 */
@Composable
fun BoutonEnchainementRate() {
    val dernierPassage = JournalEnchainements.dernierPassage.collectAsStateWithLifecycle().value
    var disponible by remember { mutableStateOf(false) }

    // Keyed on the passage time only, so marking the passage recomposes without restarting the
    // window, while a new passage restarts it.
    LaunchedEffect(dernierPassage?.quand) {
        val dernier = dernierPassage
        // Recomputed at each launch: a passage already older than the window, for example on
        // returning to the screen, stays hidden.
        disponible = dernier != null && System.currentTimeMillis() - dernier.quand < FENETRE_MS
        if (dernier != null && disponible) {
            // Waits only for the time left: a passage 20 s old keeps the button for 40 s more.
            delay(dernier.quand + FENETRE_MS - System.currentTimeMillis())
            disponible = false
        }
    }

    if (dernierPassage == null || !disponible) return
    if (dernierPassage.marque) {
        // Le passage est déjà marqué : on confirme que le geste a été pris en compte.
        Text(
            "Noté dans le journal, merci.",
            modifier = Modifier.testTag("enchainement-rate-note"),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelSmall,
        )
    } else {
        TextButton(
            onClick = { JournalEnchainements.marquerDernier() },
            modifier = Modifier.testTag("enchainement-rate"),
        ) { Text("Ça s'est mal enchaîné") }
    }
}
