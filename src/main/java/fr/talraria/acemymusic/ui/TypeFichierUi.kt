/*
 * Shows the type verdict of an indexed file on a card and offers two radio dialogs for fixing a
 * file's type or its royalty-free status by hand. Each composable gets its store through
 * getRadios(context) and collects that store's version flow, so a remembered verdict is read again
 * after every change. Every choice goes through corriger: a "morceau", "long", "libre" or
 * "commercial" code sets a manual value, and null hands the type back to the calculation. Both
 * dialogs share DialogueChoix, and LibellesType turns reason codes into readable labels.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.coeur.TypeFichier
import fr.talraria.acemymusic.donnees.FichierIndexe

import java.util.Locale

/**
 * Carte « Type : Mix ou long enregistrement / Morceau » : verdict du fichier, avec un bouton pour le
 * corriger. Masquée tant qu'aucun verdict n'est posé pour ce fichier.
 */
@Composable
fun CarteTypeFichier(indexe: FichierIndexe) {
    val context = LocalContext.current
    val radios = getRadios(context)
    val version by radios.typesFichiers.version.collectAsStateWithLifecycle() // recompose à chaque changement de verdict
    // The verdict is remembered per version and file, so it is read again only when one of them
    // changes; with no verdict, the early return emits nothing and the card stays hidden.
    val verdict = remember(version, indexe) { radios.typesFichiers.verdict(indexe.id) } ?: return

    Card(
        modifier = Modifier.fillMaxWidth().testTag("type-fichier"),
        colors = CardDefaults.cardColors(
            containerColor = if (verdict.long) {
                // A long verdict takes the tertiary container colour so it stands out, and a track
                // stays on the neutral surface variant.
                MaterialTheme.colorScheme.tertiaryContainer
            } else {
                MaterialTheme.colorScheme.surfaceVariant
            },
        ),
    ) {
        Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The label is lowercased, then its first letter is capitalised, e.g. "Mix ou long
            // enregistrement" → "mix ou long enregistrement" → "Mix ou long enregistrement".
            Text(
                "Type : " + (if (verdict.long) "Mix ou long enregistrement" else "Morceau")
                    .lowercase(Locale.ROOT).replaceFirstChar { it.uppercase() },
                style = MaterialTheme.typography.titleSmall,
            )
            // The reasons are appended in parentheses only when they are not empty, e.g. reasons
            // ["duree", "mots"] add " (durée, mots-clés)".
            if (verdict.long) {
                Text(
                    "Titre, auteur ou DJ et date seulement : pas de recherche AcoustID, MusicBrainz ni AudD, " +
                        "hors de Mon mix et de « À compléter ».${LibellesType.raisons(verdict).takeIf(String::isNotEmpty)?.let { " ($it)" } ?: ""}",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The button always offers the opposite of the current verdict and sends its code,
                // "morceau" or "long", to corriger.
                OutlinedButton(
                    onClick = {
                        radios.typesFichiers.corriger(indexe.id, if (verdict.long) "morceau" else "long")
                    },
                    modifier = Modifier.testTag("changer-type"),
                ) { Text(if (verdict.long) "C'est un morceau" else "C'est un mix ou un long enregistrement") }
                // Retour au type calculé quand il a été fixé à la main.
                if ("manuel" in verdict.raisons) {
                    // Passing null to corriger clears the manual choice, and this button appears
                    // only when the reasons contain "manuel".
                    TextButton(onClick = { radios.typesFichiers.corriger(indexe.id, null) }) { Text("Laisser le calcul décider") }
                }
            }
        }
    }
}

/**
 * Réglage manuel du type d'un fichier : morceau ou mix / long enregistrement, et retour au type calculé
 * quand il avait été fixé à la main.
 */
@Composable
fun DialogueChoixType(id: Long, fermer: () -> Unit) {
    val context = LocalContext.current
    val radios = getRadios(context)
    val version by radios.typesFichiers.version.collectAsStateWithLifecycle()
    val verdict = remember(id, version) { radios.typesFichiers.verdict(id) }
    // Without a verdict this is also false, so "Morceau" shows as selected by default.
    val actuel = verdict?.long == true // faux aussi sans verdict
    // The options hold a label, a selected flag and an action. The third entry exists only for a
    // manual verdict and is never shown as selected; the note lists the reasons, or is null when
    // there are none.
    DialogueChoix(
        titre = "Mix ou morceau…".removeSuffix("…"),
        tag = "dialogue-type-fichier",
        fermer = fermer,
        options = listOf(
            Triple("Morceau", !actuel) { radios.typesFichiers.corriger(id, "morceau") },
            Triple("Mix ou long enregistrement", actuel) { radios.typesFichiers.corriger(id, "long") },
        ) + (
            if ("manuel" in verdict?.raisons.orEmpty()) listOf(Triple("Type trouvé d'office", false) { radios.typesFichiers.corriger(id, null) })
            else emptyList()
        ),
        note = verdict?.let { LibellesType.raisons(it) }?.takeIf { it.isNotEmpty() }?.let { "D'après : $it" },
    )
}

/**
 * Réglage manuel d'un fichier : libre de droits ou titre commercial.
 */
@Composable
fun DialogueChoixLibre(id: Long, fermer: () -> Unit) {
    val context = LocalContext.current
    val radios = getRadios(context)
    val version by radios.libresDeDroits.version.collectAsStateWithLifecycle()
    // The status is read again whenever the royalty-free store's version changes.
    val libre = remember(version, id) { radios.libresDeDroits.estLibre(id) }
    // With two options built from libre and its negation, exactly one is always selected.
    DialogueChoix(
        titre = "Libre ou commercial…".removeSuffix("…"),
        tag = "dialogue-libre-fichier",
        fermer = fermer,
        options = listOf(
            Triple("Libre de droits", libre) { radios.libresDeDroits.corriger(id, "libre") },
            Triple("Titre commercial", !libre) { radios.libresDeDroits.corriger(id, "commercial") },
        ),
        note = null,
    )
}

/**
 * A picked option runs its action and then closes the dialog. Dismissing the dialog or tapping
 * "Fermer" only closes it and applies nothing; test tags are built as "$tag-$index" from each
 * option's position.
 */
@Composable
private fun DialogueChoix(
    titre: String,
    tag: String,
    fermer: () -> Unit,
    options: List<Triple<String, Boolean, () -> Unit>>,
    note: String?,
) {
    AlertDialog(
        onDismissRequest = fermer,
        confirmButton = { TextButton(onClick = fermer) { Text("Fermer") } },
        title = { Text(titre) },
        text = {
            Column(Modifier.testTag(tag)) {
                // Each Triple is destructured into label, selected flag and action, and the list
                // order sets the index used in the tags.
                options.forEachIndexed { index, (libelle, selectionne, action) ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable { action(); fermer() }
                            .padding(vertical = 4.dp)
                            .testTag("$tag-$index"),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The radio repeats the row's handler, so a tap on either applies the
                        // choice once and closes the dialog.
                        RadioButton(selected = selectionne, onClick = { action(); fermer() })
                        Text(libelle)
                    }
                }
                // The note, when present, sits below the options in muted small text.
                if (note != null) Text(note, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        },
    )
}

/** Les libellés des raisons d'un verdict de type. */
private object LibellesType {
    /** Les raisons de [v], lisibles et séparées par des virgules ; vide sans raison. */
    fun raisons(v: TypeFichier.Verdict): String = v.raisons.joinToString(", ") {
        // Known codes map to their labels and any other code passes through unchanged, e.g.
        // ["duree", "manuel"] gives "durée, choix manuel".
        when (it) {
            "genre" -> "genre"
            "dossier" -> "dossier"
            "duree" -> "durée"
            "mots" -> "mots-clés"
            "horodatage" -> "horodatage"
            "indices" -> "indices"
            // The constant from TypeFichier is matched here like the literal codes, so its label
            // follows that constant's value.
            TypeFichier.RAISON_ENREGISTREMENT -> "enregistrement personnel"
            "manuel" -> "choix manuel"
            else -> it
        }
    }
}
