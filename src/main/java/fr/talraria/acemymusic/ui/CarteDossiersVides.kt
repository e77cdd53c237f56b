/*
 * Shows a card that summarises the empty folders found by DossiersVidesStockage, lets the user
 * delete them, and recreates those listed in etat.derniers. The composable reads the shared etat
 * flow and reruns the search when the number of indexed station entries changes. From etat.plan it
 * derives the folder list it displays. Each button sets a local busy flag, runs a suspend call in
 * the composition's coroutine scope, reports the result through message, then clears the flag.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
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
import fr.talraria.acemymusic.donnees.DossiersVidesStockage
import fr.talraria.acemymusic.getRadios
import kotlinx.coroutines.launch

/**
 * Carte listant les dossiers vides, avec leur suppression et leur
 * recréation.
 */
@Composable
fun CarteDossiersVides(message: (String) -> Unit) {
    val contexte = LocalContext.current
    val radios = contexte.getRadios()
    val etat by DossiersVidesStockage.etat.collectAsStateWithLifecycle()
    // Fichiers indexés ajoutés ou retirés ⇒ on relance la recherche.
    val stations by radios.locaux.fiches.collectAsStateWithLifecycle()
    val coroutineScope = rememberCoroutineScope()
    var occupe by remember { mutableStateOf(false) }
    // Keyed on stations.size rather than on the list itself. The search runs on first composition
    // and again whenever the entry count changes, but not when entries are swapped and the count
    // stays the same.
    LaunchedEffect(stations.size) {
        DossiersVidesStockage.chercher(radios)
    }
    // A null plan means no search result yet. It is treated as an empty list here, while the
    // headline still shows the pending case as "…".
    val vides = etat.plan?.dossiers ?: emptyList()
    // Pour l'affichage, que les plus hauts : les autres sont dedans.
    val hauts = remember(vides) {
        // Keeps only folders that have no ancestor in the list, compared case-insensitively. The
        // "/" suffix stops "Music/A" from being taken as an ancestor of "Music/AB". For example,
        // [Music/A, Music/A/B, Music/AB] keeps Music/A and Music/AB. The check is quadratic in
        // list size and is recomputed only when vides changes.
        vides
            .filter { d ->
                vides.none { d.startsWith("$it/", ignoreCase = true) }
            }
            .sortedBy { d -> d.lowercase() }
    }
    Card(Modifier.fillMaxWidth().testTag("carte-dossiers-vides")) {
        Column(
            Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = when {
                    etat.plan == null -> "…"
                    vides.isEmpty() -> "✓"
                    else -> vides.size.toString()
                },
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.primary,
            )
            // The count includes every empty folder, nested ones too, so it can be larger than the
            // number of names listed below.
            Text(
                "${vides.size} dossier${if (vides.size > 1) "s" else ""} vide${if (vides.size > 1) "s" else ""}",
                modifier = Modifier.testTag("dossiers-vides-decompte"),
                style = MaterialTheme.typography.bodySmall,
            )
            for (dossier in hauts.take(5)) {
                Text(
                    text = "📁 $dossier",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // The overflow line counts top-level folders only. For example, 8 top-level folders
            // show 5 names followed by "et 3 autre(s)".
            if (hauts.size > 5) {
                Text(
                    "et ${hauts.size - 5} autre(s)",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // gardes is read from the shared state, so this line can appear even when no empty
            // folders remain to delete.
            if (etat.gardes.isNotEmpty()) {
                Text(
                    "${etat.gardes.size} gardé(s) par Android : ils contiennent un fichier que l'appli ne voit pas.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (vides.isNotEmpty()) {
                    // Both buttons share occupe, so a deletion and a recreation cannot be started
                    // at the same time from this card.
                    Button(
                        onClick = {
                            occupe = true
                            coroutineScope.launch {
                                // supprimer returns the number of folders deleted and the number
                                // kept by Android. Unlike the recreate path, no chercher call
                                // follows here.
                                val (supprimes, gardes) =
                                    DossiersVidesStockage.supprimer(radios)
                                message(
                                    "$supprimes dossier${if (supprimes > 1) "s" else ""} vide${if (supprimes > 1) "s" else ""} supprimé${if (supprimes > 1) "s" else ""}" +
                                        (if (gardes > 0) " ; $gardes gardé(s) par Android" else "") +
                                        ". ↶ pour les recréer.",
                                )
                                occupe = false
                            }
                        },
                        modifier = Modifier.testTag("dossiers-vides-supprimer"),
                        enabled = !occupe,
                    ) {
                        Text("Supprimer les dossiers vides")
                    }
                }
                // The recreate button appears whenever etat.derniers holds entries, whether or not
                // any empty folders currently exist.
                if (etat.derniers.isNotEmpty()) {
                    OutlinedButton(
                        onClick = {
                            occupe = true
                            coroutineScope.launch {
                                val recrees =
                                    DossiersVidesStockage.recreer()
                                message(
                                    "$recrees dossier${if (recrees > 1) "s" else ""} recréé${if (recrees > 1) "s" else ""}."
                                )
                                // Searching again after recreating makes the restored folders,
                                // which are still empty, show up in etat.plan.
                                DossiersVidesStockage.chercher(radios)
                                occupe = false
                            }
                        },
                        modifier = Modifier.testTag("dossiers-vides-annuler"),
                        enabled = !occupe,
                    ) {
                        Text("↶ Recréer")
                    }
                }
            }
        }
    }
}
