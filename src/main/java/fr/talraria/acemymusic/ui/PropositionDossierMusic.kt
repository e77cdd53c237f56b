package fr.talraria.acemymusic.ui

import android.provider.DocumentsContract
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.R
import fr.talraria.acemymusic.radios
import fr.talraria.acemymusic.coeur.PermissionsDossiers
import fr.talraria.acemymusic.coeur.PropositionMusic

/**
 * Propose d'ajouter le dossier Music/ du téléphone à la bibliothèque, tant que
 * [PropositionMusic.aProposer] le demande. Seul le choix « podcast uniquement »
 * mémorise un refus définitif ([fr.talraria.acemymusic.donnees.DossiersMusique.refuserMusic]).
 */
@Composable
fun PropositionDossierMusic() {
    val radios = LocalContext.current.radios
    val dossiers = radios.musique.dossiers
    val arbresRetenus by dossiers.arbres.collectAsStateWithLifecycle()
    val deja by dossiers.musicRefusee.collectAsStateWithLifecycle()
    // Mémorisé au-delà des rotations d'écran, pour ne pas redemander après en avoir répondu.
    var repondu by rememberSaveable { mutableStateOf(false) }

    // Une fois la permission accordée, un rescan fait apparaître la musique locale.
    val demanderPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { accordee -> if (accordee) radios.locaux.rescanner() }

    // Après le choix du dossier (ou son abandon), la permission d'accès à la musique
    // est demandée si elle n'est pas encore accordée.
    val choisir = rememberLauncherForActivityResult(ChoixDossierEcriture()) { uri ->
        if (uri != null) {
            // A null uri means the picker was abandoned; the permission request below still runs
            // in that case.
            dossiers.ajouter(uri)
            radios.locaux.rescanner()
        }
        // Asked whether or not a folder was picked, so local music can appear after a rescan.
        if (!radios.musique.autorise()) {
            demanderPermission.launch(radios.musique.permission)
        }
    }

    val permissions by dossiers.permissions.collectAsStateWithLifecycle()
    // Trees whose access grant is missing count as absent, so a folder added earlier but no longer
    // readable lets the proposal come back.
    val arbresLisibles = arbresRetenus - PermissionsDossiers.sansAcces(arbresRetenus, permissions).toSet()

    // Launchers and state collection stay above this return: once the dialog is answered the
    // function returns early, but the folder-picker and permission callbacks must stay registered
    // to receive their results.
    if (repondu || bandeauVerificationVisible() || !PropositionMusic.aProposer(arbresLisibles, deja)) return

    // Dismissing outside the dialog behaves like "not now": nothing is stored, only the saveable
    // flag hides it.
    AlertDialog(
        modifier = Modifier.testTag("proposition-music"),
        onDismissRequest = { repondu = true },
        // « Pas maintenant » : ne rien enregistrer pour que la question revienne
        // la prochaine fois. « Jamais, c'est podcast uniquement » : mémorisé,
        // jamais reposée.
        dismissButton = {
            TextButton(onClick = {
                repondu = true
                dossiers.refuserMusic()
            }) {
                AppText(R.string.accepter_podcast_uniquement)
            }
            TextButton(onClick = { repondu = true }) {
                AppText(R.string.refuser_pas_maintenant)
            }
        },
        confirmButton = {
            TextButton(onClick = {
                repondu = true
                // Music/ du stockage principal, proposé comme emplacement de départ.
                choisir.launch(
                    DocumentsContract.buildDocumentUri(
                        "com.android.externalstorage.documents",
                        "primary:Music",
                    ),
                )
            }) { AppText(R.string.accepter_ajouter_music) }
        },
        title = { AppText(R.string.proposition_music_titre) },
        text = { AppText(R.string.proposition_music_texte) },
    )
}

/** Un texte tiré des ressources de l'appli. */
@Composable
private fun AppText(@StringRes id: Int) {
    Text(stringResource(id))
}
