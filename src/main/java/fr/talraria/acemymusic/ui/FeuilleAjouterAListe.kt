/*
 * Shows a dialog that adds a batch of titles either to one of the user's personal lists or to a
 * new list named in a text field. The lists come from the personal-list store on the radios
 * object, collected as lifecycle-aware state, and the most recently modified ones are offered as
 * one-tap targets. Both paths write through the store, report the outcome through the optional
 * radio model's message, then close the dialog with fermer.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.coeur.LibellesListes
import fr.talraria.acemymusic.coeur.ListePerso
import fr.talraria.acemymusic.coeur.TitreListe

/**
 * Ajout de plusieurs titres à une liste personnelle, existante ou nouvelle.
 */
@Composable
fun FeuilleAjouterAListe(titres: List<TitreListe>, fermer: () -> Unit) {
    val contexte = LocalContext.current
    val radios = contexte.getRadios()
    // The model may be null; the message calls use ?. so the list write still happens, just
    // without feedback.
    val modele = LocalModeleRadios.current
    // Each new emission from the store recomposes the dialog, and recentes is keyed on it, so the
    // sort reruns only when the saved state changes.
    val sauvegarde by radios.listesPerso.etat.collectAsStateWithLifecycle()
    // The name is kept across recompositions; the Créer button stays disabled while it is blank.
    var nom by remember { mutableStateOf("") }
    // Récentes en tête
    val recentes: List<ListePerso> = remember(sauvegarde) { sauvegarde.listes.sortedByDescending { it.modifiee } }

    // Confirming creates a list from nom with all the titles; a null result from creer is reported
    // as too many lists, and the dialog closes either way.
    AlertDialog(
        onDismissRequest = fermer,
        confirmButton = {
            TextButton(
                enabled = nom.isNotBlank(),
                onClick = {
                    val liste = radios.listesPerso.creer(nom, titres)
                    modele?.message(
                        if (liste != null) LibellesListes.ajoutes(titres.size, liste.nom)
                        else "Trop de listes : supprimez-en une.",
                    )
                    fermer()
                },
                modifier = Modifier.testTag("creer-liste"),
            ) { Text("Créer") }
        },
        dismissButton = { TextButton(onClick = fermer) { Text("Annuler") } },
        title = { Text("Ajouter à une liste") },
        text = {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(LibellesListes.titres(titres.size), style = MaterialTheme.typography.bodySmall)
                // Only the first eight by recency are shown: with 12 lists, the 4 least recently
                // modified are not offered. The message uses the count returned by ajouter, not
                // titres.size.
                recentes.take(8).forEach { liste ->
                    TextButton(
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("ajouter-a-liste"),
                        onClick = {
                            val ajoutes = radios.listesPerso.ajouter(liste.id, titres)
                            modele?.message(LibellesListes.ajoutes(ajoutes, liste.nom))
                            fermer()
                        },
                    ) {
                        // The label shows the list's current title count before the addition.
                        Text(
                            "${liste.nom} (${liste.titres.size})",
                            maxLines = 1,
                        )
                    }
                }
                // Input is cut to 60 characters, so pasting 75 keeps only the first 60.
                OutlinedTextField(
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("nom-nouvelle-liste"),
                    value = nom,
                    onValueChange = { nom = it.take(60) },
                    singleLine = true,
                    label = { Text("Nouvelle liste") },
                )
            }
        },
    )
}
