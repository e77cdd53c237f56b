/*
 * Shows a confirmation dialog that pushes a given artist and title onto the indexed file with this
 * id, by rewriting its tags, renaming it, or both. The composable first reads the indexed entry
 * and works out whether a tag rewrite and a rename can be offered; if neither can, it closes at
 * once. On confirm, the tag change is prepared first, then one write request for the file covers
 * both actions. A refusal abandons the prepared change, while approval applies tags, renames,
 * records the rename and shows one combined toast before closing.
 */
package fr.talraria.acemymusic.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import fr.talraria.acemymusic.coeur.ChampTag
import fr.talraria.acemymusic.coeur.FichierARanger
import fr.talraria.acemymusic.coeur.RangementLot
import fr.talraria.acemymusic.getRadios
import kotlinx.coroutines.launch

/**
 * Ta métadonnée est juste : on propage. Le dialogue liste ce qui peut être appliqué au fichier,
 * reprend les garde-fous normaux, réécrit les tags si nécessaire, puis renomme le fichier pour que
 * son nom parte réutiliser les bonnes informations. Il ne prélève donc qu'une seule autorisation.
 */
@Composable
fun DialoguePropager(
    artiste: String,
    titre: String,
    id: Long,
    fermer: () -> Unit,
) {
    val context = LocalContext.current
    val radios = context.getRadios()
    val indexe = radios.locaux.fiche(id)
    val coroutines = rememberCoroutineScope()
    val ecriture = rememberDemandeEcriture()
    // Compared after trimming, so "Queen " and "Queen" count as equal and offer no tag rewrite;
    // false whenever the id has no indexed entry.
    val differentes = indexe != null
        && (indexe.artiste.trim() != artiste.trim() || indexe.titre.trim() != titre.trim())
    // Keyed on indexe only, so it is recomputed only when indexe changes. Builds a FichierARanger
    // from the indexed fields with artist and title replaced by the passed values, then passes the
    // name from nomVoulu through nomLibre; null if there is no entry or nomVoulu gives null.
    val cible: String? = remember(indexe) {
        indexe ?: return@remember null
        val vu = RangementLot.nomVoulu(
            FichierARanger(
                id = indexe.id,
                nom = indexe.nom,
                dossier = indexe.dossier,
                artiste = artiste,
                titre = titre,
                annee = indexe.annee,
                album = indexe.album,
                piste = indexe.piste,
                disque = indexe.disque,
                artisteAlbum = indexe.artisteAlbum,
                anneeAlbum = indexe.anneeAlbum,
            )
        ) ?: return@remember null
        radios.corrections.nomLibre(indexe, vu)
    }
    // True only when the verdict's sure is exactly true; with no entry, null == true gives false.
    val tagsAutorises = indexe?.let { radios.corrections.verdict(it).sure } == true
    // A rename is offered only when the entry is not suivi and a target name exists that differs
    // from the current name.
    val renommageVisible = indexe != null &&
        !radios.corrections.suivi(indexe) &&
        cible != null &&
        cible != indexe.nom

    // Rien à proposer : le dialogue se referme aussitôt.
    if (indexe == null || (!(differentes && tagsAutorises) && !renommageVisible)) {
        // The effect runs once after this composition and closes the dialog; the return keeps it
        // from being drawn.
        LaunchedEffect(Unit) { fermer() }
        return
    }

    // Each box starts checked when its option is shown; remember keeps the user's toggles across
    // recompositions.
    var avecTags by remember { mutableStateOf(differentes && tagsAutorises) }
    var avecNom by remember { mutableStateOf(renommageVisible) }
    var enCours by remember { mutableStateOf(false) }

    // Outside taps and back are ignored while enCours is true, so the flow started by Écrire is
    // not cut short.
    AlertDialog(
        onDismissRequest = { if (!enCours) fermer() },
        title = { Text("Propager ce qui est dit ?") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("« ${indexe.nom} »", style = MaterialTheme.typography.bodySmall)
                if (differentes && tagsAutorises) {
                    Ligne(avecTags, { avecTags = it }, "Tags : $artiste – $titre")
                }
                if (renommageVisible) {
                    Ligne(avecNom, { avecNom = it }, "Nom : $cible")
                }
                Text(
                    "Une seule demande d'accord d'Android ; « Annuler la dernière correction » reste possible.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
        confirmButton = {
            TextButton(
                modifier = Modifier.testTag("propager-ecrire"),
                enabled = !enCours && (avecTags || avecNom),
                onClick = {
                    enCours = true
                    coroutines.launch {
                        // A failed preparation shows its message and yields null, so with the
                        // rename checked the flow still goes on to rename only.
                        val preparee = if (avecTags) {
                            radios.corrections.preparer(
                                indexe,
                                mapOf(
                                    ChampTag.ARTISTE to artiste,
                                    ChampTag.TITRE to titre,
                                ),
                                null,
                                "tags",
                                listOf("Artiste : $artiste", "Titre : $titre"),
                                "titre entendu associé",
                            ).onFailure { context.dire("Tags : ${it.message}") }.getOrNull()
                        } else null
                        // Nothing left to write, because tags are unchecked or failed and the
                        // rename is unchecked, so the dialog closes without asking Android for
                        // access.
                        if (preparee == null && !avecNom) {
                            fermer()
                            return@launch
                        }

                        // One request for this single id covers both the tag write and the rename.
                        ecriture.demander(listOf(indexe.id)) { accorde ->
                            if (!accorde) {
                                // The prepared tag change is dropped on refusal, so the file stays
                                // as it was.
                                preparee?.let { radios.corrections.abandonner(it) }
                                context.dire("Refusé : rien n'a changé.")
                                fermer()
                                return@demander
                            }
                            // On approval, tags are applied before the rename; a successful apply
                            // yields its own text, a failure yields "Tags : " plus the error
                            // message.
                            coroutines.launch {
                                val messageTags = preparee?.let {
                                    radios.corrections.appliquer(it)
                                        .fold({ it }, { "Tags : ${it.message}" })
                                }
                                // Boolean outcome of renommer, false when the rename was unchecked
                                // or had no target.
                                val messageNom = if (avecNom && cible != null) {
                                    radios.corrections.renommer(indexe, cible)
                                } else false
                                // The rename is recorded with the latest lot only when renommer
                                // returned true.
                                if (messageNom) {
                                    radios.etatTitres.noterRenommage(
                                        artiste = artiste,
                                        titre = titre,
                                        lot = radios.rangement.dernierLot(),
                                    )
                                }
                                // Joins the non-null parts with a space, for example a tag message
                                // followed by "Renommé en « cible »." when both succeed.
                                context.dire(
                                    listOfNotNull(
                                        messageTags,
                                        if (messageNom) "Renommé en « $cible »." else null,
                                    ).joinToString(" ")
                                )
                                fermer()
                            }
                        }
                    }
                },
            ) { Text("Écrire") }
        },
        dismissButton = {
            TextButton(enabled = !enCours, onClick = fermer) { Text("Annuler") }
        },
    )
}

/**
 * Checkbox row whose whole width is clickable, so tapping the label also flips the state; the
 * checkbox passes its new value straight through.
 */
@Composable
private fun Ligne(checked: Boolean, onCheckedChange: (Boolean) -> Unit, texte: String) {
    Row(
        modifier = Modifier.clickable { onCheckedChange(!checked) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = checked, onCheckedChange = onCheckedChange)
        Text(texte, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Shows the message in a long toast.
 */
private fun Context.dire(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
}
