/*
 * Shows one mood (humeur) in a modal bottom sheet, with a preview of its tracks and actions to
 * play, rename, delete it and restore its exclusions. It reads three flows from the app object
 * returned by getRadios: mood state, exclusions and tracks. It then finds the mood by id on every
 * recomposition. The preview is recomputed on a background dispatcher whenever the mood, tracks or
 * exclusions change. A rename dialog sits beside the sheet and is driven by local flags.
 */
package fr.talraria.acemymusic.ui.humeurs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.coeur.Morceau
import fr.talraria.acemymusic.coeur.humeur.Exclusions
import fr.talraria.acemymusic.coeur.humeur.ExclusionsHumeur
import fr.talraria.acemymusic.coeur.humeur.GestionHumeurs
import fr.talraria.acemymusic.coeur.humeur.Humeur
import fr.talraria.acemymusic.lecture.ApercuHumeur
import fr.talraria.acemymusic.lecture.ApercuHumeurs
import fr.talraria.acemymusic.ui.RadiosViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fiche d'une humeur, présentée en feuille modale : aperçu des morceaux et actions sur l'humeur.
 * Se ferme d'elle-même si l'humeur n'existe plus.
 */
@Composable
fun FicheHumeur(id: String, modele: RadiosViewModel, lancer: (Humeur) -> Unit, fermer: () -> Unit) {
    val radios = getRadios(LocalContext.current)
    val etat by radios.humeurs.etat.collectAsStateWithLifecycle()
    val exclusions by radios.humeurs.exclusions.collectAsStateWithLifecycle()
    val morceaux by radios.musique.morceaux.collectAsStateWithLifecycle()
    // When the id no longer resolves, for example after a deletion, fermer is called during
    // composition and nothing is emitted.
    val humeur = GestionHumeurs.parId(etat, id) ?: run {
        fermer()
        return
    }
    var apercu by remember { mutableStateOf<ApercuHumeur?>(null) }
    // Changing any key cancels the running computation and starts a new one. apercu keeps its
    // previous value until the new result is assigned. It starts as null, so no titles show at
    // first. The result is the entry for this mood's id, taken from ApercuHumeurs run on a
    // one-element list, or null if the map has no such entry.
    LaunchedEffect(humeur, morceaux, exclusions) {
        // L'aperçu est calculé hors du thread principal.
        apercu = withContext(Dispatchers.Default) { apercuHumeur(radios, humeur, morceaux, exclusions) }
    }
    var renommer by remember { mutableStateOf(false) }
    var voirExclus by remember { mutableStateOf(false) }

    ModalBottomSheet(onDismissRequest = fermer) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(humeur.nom, style = MaterialTheme.typography.titleLarge)
            // Entries for which radios.locaux.fiche returns null are skipped without a
            // placeholder.
            apercu?.premiers?.forEach { f -> radios.locaux.fiche(f)?.let { Text(it.titre, maxLines = 1) } }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // lancer runs before the sheet closes, so it receives the mood while the sheet is
                // still composed.
                Button(onClick = { lancer(humeur); fermer() }) { Text("Lire") }
                TextButton(onClick = { renommer = true }) { Text("Renommer") }
                // Closing right after deleting avoids one frame where parId would no longer find
                // the mood.
                TextButton(onClick = { radios.humeurs.supprimer(humeur.id); fermer() }) { Text("Supprimer") }
            }
            // The keys are recomputed from the latest exclusions on each composition, so a full
            // restore empties the list immediately.
            val exclus = Exclusions.cles(exclusions, humeur.id)
            if (voirExclus) exclus.forEach { Text(it, maxLines = 1) }
            // If the list becomes empty while voirExclus is true, the flag stays set but nothing
            // is listed, and the toggle button disappears.
            Row2(
                exclus.isNotEmpty(),
                { voirExclus = !voirExclus },
                { radios.humeurs.toutRetablir(humeur.id) },
            )
        }
    }

    if (renommer) {
        // The draft is keyed on the mood id and lives only while the dialog is shown. Reopening
        // the dialog starts again from the current name.
        var nom by remember(humeur.id) { mutableStateOf(humeur.nom) }
        // Confirming is disabled for blank input such as three spaces. Input is cut to 40
        // characters, so a pasted 45-character name keeps its first 40.
        AlertDialog(
            onDismissRequest = { renommer = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        radios.humeurs.renommer(humeur.id, nom)
                        renommer = false
                    },
                    enabled = nom.isNotBlank(),
                ) { Text("Renommer") }
            },
            dismissButton = { TextButton(onClick = { renommer = false }) { Text("Annuler") } },
            title = { Text("Renommer l'humeur") },
            text = {
                OutlinedTextField(
                    value = nom,
                    onValueChange = { nom = it.take(40) },
                    singleLine = true,
                )
            },
        )
    }
}

/** Ligne d'actions sur les exclusions : affichage des exclus (s'il y en a) et rétablissement total. */
@Composable
internal fun Row2(avecExclus: Boolean, basculerExclus: () -> Unit, toutRetablir: () -> Unit) {
    // Restoring is offered even when nothing is excluded. Only the toggle depends on avecExclus.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (avecExclus) {
            TextButton(onClick = basculerExclus) { Text("Voir les exclus") }
        }
        // The fixed test tag lets UI tests find this button without relying on its label.
        TextButton(onClick = toutRetablir, modifier = Modifier.testTag("tout-retablir-humeur")) {
            Text("Tout rétablir")
        }
    }
}

/** L'aperçu de la seule humeur [h]. */
private fun apercuHumeur(
    radios: RadiosApp,
    h: Humeur,
    morceaux: List<Morceau>,
    exclusions: ExclusionsHumeur,
): ApercuHumeur? = ApercuHumeurs(radios).calculer(listOf(h), morceaux, exclusions)[h.id]
