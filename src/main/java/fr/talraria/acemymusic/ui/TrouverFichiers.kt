/*
 * Provides a button that opens a dialog for managing the folders the app scans for music. The
 * dialog reads four state flows: the followed folder trees, the number of files found, whether a
 * scan is running, and the granted permissions. It renders one row per folder, with an access
 * warning where one applies. Picking a folder, re-granting access and removing a folder all change
 * the folder list and then call `rescanner()` so the library follows. The dialog stays composed
 * only while the button's local `ouvert` flag is true, and its `fermer` callback clears that flag.
 */
package fr.talraria.acemymusic.ui

import android.net.Uri

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import fr.talraria.acemymusic.coeur.PermissionsDossiers
import fr.talraria.acemymusic.radios

@Composable
fun BoutonTrouverFichiers(modifier: Modifier = Modifier) {
    // Held with `remember`, not `rememberSaveable`, so the flag lasts only while this composable
    // stays in the composition.
    var ouvert by remember { mutableStateOf(false) }
    OutlinedButton(onClick = { ouvert = true }, modifier = modifier.testTag("trouver-fichiers")) {
        Icon(Icons.Default.FolderOpen, contentDescription = null)
        Spacer(Modifier.width(6.dp))
        Text("Trouver mes fichiers…")
    }
    if (ouvert) DialogueDossiers(fermer = { ouvert = false })
}

@Composable
fun DialogueDossiers(fermer: () -> Unit) {
    val contexte = LocalContext.current
    val radiosApp = contexte.radios
    val musique = radiosApp.musique
    val dossiers = musique.dossiers
    // These `collectAsStateWithLifecycle` reads recompose the dialog whenever the flows change,
    // and they stop collecting while the lifecycle is below STARTED.
    val suivis by dossiers.arbres.collectAsStateWithLifecycle()
    val auto by dossiers.fichiers.collectAsStateWithLifecycle()
    val enCours by radiosApp.locaux.parcours.collectAsStateWithLifecycle()
    val permissions by dossiers.permissions.collectAsStateWithLifecycle()
    // A null result means the picker was cancelled, and then nothing changes. Otherwise the folder
    // is added before `rescanner()` is called, so the new scan already includes it.
    val launcher = rememberLauncherForActivityResult(ChoixDossierEcriture()) { uri ->
        if (uri != null) {
            dossiers.ajouter(uri)
            radiosApp.locaux.rescanner()
        }
    }

    AlertDialog(
        onDismissRequest = fermer,
        confirmButton = { TextButton(onClick = fermer) { Text("Fermer") } },
        title = { Text("Trouver mes fichiers") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    "Choisissez les dossiers où sont vos morceaux (par exemple Download/NewPipe). " +
                        "L'appli les parcourt elle-même, tous formats compris (mp3, m4a, aac, opus, " +
                        "ogg, webm, mka, flac, wav), même ceux qu'Android ne classe pas en musique ; " +
                        "elle les relit à chaque ouverture. Rien n'est copié ni envoyé. L'appli " +
                        "demande aussi l'écriture, pour corriger les tags de ces fichiers.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // With no followed folders, this line is the only thing shown between the help
                // text and the buttons.
                if (suivis.isEmpty()) Text("Aucun dossier suivi.", style = MaterialTheme.typography.bodyMedium)
                suivis.forEach { arbre ->
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "📁 " + dossiers.libelle(arbre),
                            Modifier.weight(1f),
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // The folder is removed before the rescan, so its files leave the library
                        // on that pass.
                        TextButton(onClick = {
                            dossiers.retirer(arbre)
                            radiosApp.locaux.rescanner()
                        }) { Text("Retirer") }
                    }
                    // Folders with no access are checked first, and the read-only check is an
                    // `else if`. Each row therefore shows at most one warning, and a folder that
                    // has lost all access never also gets the read-only notice. Both sets are
                    // recomputed from `suivis` and `permissions` for every row.
                    if (arbre in PermissionsDossiers.sansAcces(suivis, permissions)) {
                        Text(
                            "Accès perdu : Android ne laisse plus l'appli lire ce dossier (mise à " +
                                "jour, restauration, accès retiré). Sa musique n'est plus dans la " +
                                "bibliothèque tant que l'accès n'est pas redonné.",
                            modifier = Modifier.testTag("acces-perdu"),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.error,
                        )
                        // This relaunches the picker with the folder's stored string parsed as the
                        // input URI. The result comes back through the same launcher callback,
                        // which adds the folder and rescans.
                        TextButton(
                            onClick = { launcher.launch(Uri.parse(arbre)) },
                            modifier = Modifier.testTag("redonner-acces"),
                        ) { Text("Redonner l'accès") }
                    } else if (arbre in PermissionsDossiers.enLectureSeule(suivis, permissions)) {
                        Text(
                            "Lecture seule : les tags de ces fichiers ne peuvent pas être corrigés.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.error,
                        )
                        // This uses the same picker route as re-granting access, but it is offered
                        // when only write access is missing.
                        TextButton(
                            onClick = { launcher.launch(Uri.parse(arbre)) },
                            modifier = Modifier.testTag("autoriser-modification"),
                        ) { Text("Autoriser la modification") }
                    }
                }
                // While a scan runs, an indeterminate bar replaces the file count, so the count
                // appears only once `enCours` is false.
                if (enCours) {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                } else {
                    Text(
                        "$auto fichier(s) trouvé(s) dans ces dossiers.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Passing `null` as the input opens the picker with no starting folder.
                    Button(onClick = { launcher.launch(null) }) {
                        Icon(Icons.Default.FolderOpen, contentDescription = null)
                        Spacer(Modifier.width(6.dp))
                        Text("Ajouter un dossier")
                    }
                    // This button is disabled while `enCours` is true, so it cannot start a second
                    // rescan while one is running.
                    OutlinedButton(
                        onClick = { radiosApp.locaux.rescanner() },
                        enabled = !enCours,
                    ) { Text("Relire mes fichiers") }
                }
            }
        },
    )
}
