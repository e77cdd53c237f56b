/*
 * Shows a card above the thematic lists that explains how they are built and lets the user fill in
 * missing artist countries. A background effect recomputes the artists without a known country
 * whenever the file records or the known countries change. The button runs the lookup over a
 * snapshot of that list and writes its progress into local state, which hides the button until the
 * run ends. A summary line then reports how many countries were found.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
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
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.coeur.PaysArtistes.AChercher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Bannière d'intro : explique l'origine des listes thématiques et permet de compléter les pays
 * des artistes.
 */
@Composable
fun EnteteListesThematiques() {
    val radios = getRadios(LocalContext.current)
    val fichiers by radios.locaux.fiches.collectAsStateWithLifecycle()
    val connus by radios.paysArtistes.connus.collectAsStateWithLifecycle()
    // Artists still lacking a country. It starts empty, so the button stays hidden until the first
    // background pass has finished.
    var aChercher by remember { mutableStateOf<List<AChercher>>(emptyList()) }
    // Progress as (done, total). It is non-null only while a lookup is running.
    var avancement by remember { mutableStateOf<Pair<Int, Int>?>(null) }
    var bilan by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Artistes sans pays connu : recalculés en arrière-plan quand les fiches ou les pays connus
    // changent.
    LaunchedEffect(fichiers, connus) {
        // The computation runs on the Default dispatcher, off the main thread. When the keys
        // change, the LaunchedEffect cancels the previous pass before starting a new one.
        aChercher = withContext(Dispatchers.Default) {
            radios.paysArtistes.aChercher(radios.bibliotheque.fiches(), fichiers)
        }
    }

    Card(
        modifier = Modifier.fillMaxWidth().testTag("entete-listes-thematiques"),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                "Listes thématiques (chanson française, dance party, réveillon, musique de fond) : " +
                    "d'après l'année, les genres, le tempo et le pays de l'artiste. " +
                    "Les genres viennent des tags et de « Corriger les tags ».",
                style = MaterialTheme.typography.bodySmall,
            )

            // The button is shown only when the list is not empty and no run is in progress. This
            // stops a second lookup from starting on top of one that is still running.
            if (aChercher.isNotEmpty() && avancement == null) {
                Text(
                    LibellesThematiques.aCompleter(aChercher.size),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                OutlinedButton(
                    modifier = Modifier.testTag("completer-pays"),
                    onClick = {
                        val todo = aChercher
                        scope.launch {
                            // The total comes from the snapshot taken at click time, so it stays
                            // fixed even if the list is recomputed during the run.
                            avancement = 0 to todo.size
                            // The call returns the number of countries found. Its callback moves
                            // the bar forward, for example from 3 to 4 out of 10.
                            val n = radios.paysArtistes.completer(todo) { done -> avancement = done to todo.size }
                            avancement = null
                            // Only counts above 1 take a plural, so 0 or 1 found gives "1 pays
                            // trouvé sur 1 artiste."
                            bilan = "$n pays trouvé${if (n > 1) "s" else ""} sur ${todo.size} artiste${if (todo.size > 1) "s" else ""}."
                        }
                    },
                ) { Text("Compléter les pays des artistes") }
            }

            avancement?.let { (done, total) ->
                Text("Pays des artistes : $done sur $total…", style = MaterialTheme.typography.bodySmall)
                LinearProgressIndicator(
                    progress = { if (total == 0) 0f else done.toFloat() / total },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // Once set, the summary is never cleared by the code shown here, and the next run
            // replaces it.
            bilan?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary) }
        }
    }
}

/** Les libellés de la bannière des listes thématiques. */
private object LibellesThematiques {
    /** « 3 artistes sans pays connu » ; 1 reste au singulier. */
    fun aCompleter(n: Int): String = "$n artiste${if (n > 1) "s" else ""} sans pays connu"
}
