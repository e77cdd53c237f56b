package fr.talraria.acemymusic.ui

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.coeur.ChoixTags
import fr.talraria.acemymusic.donnees.FichierIndexe
import fr.talraria.acemymusic.radios
import kotlinx.coroutines.launch

@Composable
private fun EtapeVerifier(indexe: FichierIndexe, corriger: EtatCorriger) {
    val app = LocalContext.current.radios
    val scope = rememberCoroutineScope()
    var apercu by remember { mutableStateOf(false) }

    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text("Aperçu du fichier final", fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(bottom = 8.dp))
        TextButton(onClick = { apercu = !apercu }) { Text(if (apercu) "Masquer" else "Voir") }
    }
    if (apercu) ApercuFinal(indexe, corriger)
    // The coroutine that forgets the stored corrections is only launched here; the choice and auto
    // state below are reset right away, without waiting for it to finish.
    TextButton(onClick = {
        scope.launch { app.corrections.oublier(indexe) }
        // Keeps the current and writable tags and the max year, drops the rest of the choice.
        val choix = corriger.choix
        corriger.choix = if (choix != null) {
            ChoixTags(choix.actuels, choix.ecrivables, anneeMax = choix.anneeMax)
        } else {
            null
        }
        corriger.auto = null
    }) { Text("Recommencer") }
}

@Composable
private fun ChoixPochetteGuide(indexe: FichierIndexe, corriger: EtatCorriger) {
    val radios = LocalContext.current.radios
    val corrections = radios.corrections
    val versionPochettes by radios.pochettes.version.collectAsStateWithLifecycle()
    // Keyed on the covers version so the decided local cover is read again whenever that version
    // changes, not just when the file changes.
    val pochetteLocale = remember(versionPochettes, indexe) { corrections.pochetteDecidee(indexe) }
    val versionHd by radios.pochettesHd.version.collectAsStateWithLifecycle()
    // Only an HD cover that has not been written yet is offered.
    val hd = remember(versionHd, indexe) {
        // The states map is read directly rather than observed, so this value only refreshes when
        // the HD version key changes.
        radios.pochettesHd.etats.value[indexe.id]?.hd?.takeIf { !it.ecrite }
    }
    // The verdict is computed once per file and is not refreshed while the same file stays shown.
    val surete = remember(indexe) { corrections.verdict(indexe) }
    var feuilleOuverte by remember { mutableStateOf(false) }
    val candidats = corriger.choix?.pochettesAEssayer ?: emptyList()

    Text("Pochette", style = MaterialTheme.typography.labelLarge)
    // When the file is not sure or covers are not allowed, only the reason is shown and the card
    // and sheet are skipped entirely.
    if (!surete.sure || !surete.pochette) {
        Text(
            surete.raison,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        return
    }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("choix-pochette"),
    ) {
        Column(Modifier.padding(8.dp)) {
            when {
                // Pending candidates take priority over the message about a cover already present.
                candidats.isNotEmpty() -> Text(
                    "Des pochettes candidates vont être essayées.",
                    style = MaterialTheme.typography.bodySmall,
                )
                pochetteLocale != null -> Text("Une pochette était déjà présente dans le fichier, elle sera conservée.",
                    style = MaterialTheme.typography.bodySmall)
                else -> Text("Ce fichier n'a pas de pochette.", style = MaterialTheme.typography.bodySmall)
            }
            if (hd != null) {
                TextButton(modifier = Modifier.testTag("pochette-hd"),
                    onClick = { feuilleOuverte = true }) {
                    Text("Voir une pochette à meilleure qualité",
                        style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }

    if (feuilleOuverte) {
        val (artiste, album) = indexe.biblio().identite
        // The local cover is passed as a file URI string, or null when no cover was decided.
        FeuillePochette(
            artiste,
            album,
            pochetteLocale?.first?.let { Uri.fromFile(it).toString() },
            depuisGuide = true,
            onFermer = { feuilleOuverte = false },
        )
    }
}
