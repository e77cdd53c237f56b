/*
 * Shows a dialog inviting the user to link their account. It recomputes on each composition from
 * collected flows (link state, local key entries, music folder trees, refused music) and from the
 * audio permission. InvitationLiaison.aProposer combines five inputs: whether the account is
 * linked, whether an Acoustid key exists in any of three sources, whether there is a reason to
 * open the topic, the last postponement time, and the current time. The dialog stays hidden once
 * answered, while the verification banner is visible, or when aProposer is false. Confirming opens
 * the Acoustid key screen, and postponing stores the current time under "plus_tard".
 */
package fr.talraria.acemymusic.ui

import android.content.Context
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import fr.talraria.acemymusic.R
import fr.talraria.acemymusic.radios
import fr.talraria.acemymusic.coeur.PropositionMusic
import fr.talraria.acemymusic.coeur.ServiceCle
import fr.talraria.acemymusic.coeur.compte.InvitationLiaison
import fr.talraria.acemymusic.donnees.DepotEmpreintesAcoustid

/** Invitation à lier son compte, avec la clé Acoustid. Elle peut être reportée ; l'instant du report
 *  est gardé dans les préférences « invitation-liaison ».
 */
@Composable
fun PropositionLiaison() {
    val contexte = LocalContext.current
    val radios = contexte.radios
    val liaison by radios.liaison.etat.collectAsStateWithLifecycle()
    val saisies by radios.clesLocales.saisies.collectAsStateWithLifecycle()
    val arbres by radios.musique.dossiers.arbres.collectAsStateWithLifecycle()
    val refusee by radios.musique.dossiers.musicRefusee.collectAsStateWithLifecycle()
    // Kept in saved state, so an answer hides the dialog across configuration changes and
    // recreation without touching the preferences.
    var repondu by rememberSaveable { mutableStateOf(false) }
    // Le droit d'accès se relit à chaque retour au premier plan.
    val autorisationAudio = remember { mutableStateOf(radios.musique.autorise()) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { autorisationAudio.value = radios.musique.autorise() }
    val prefs = contexte.getSharedPreferences("invitation-liaison", Context.MODE_PRIVATE)
    // Une musique à proposer ou un droit d'accès non accordé ouvrent la piste.
    val piste = PropositionMusic.aProposer(arbres, refusee) || !autorisationAudio.value
    // When nothing is stored, the postponement instant defaults to 0L. How it is weighed against
    // the current time is left to InvitationLiaison.
    val aProposer = InvitationLiaison.aProposer(
        liaison.liee,
        ServiceCle.ACOUSTID in saisies || liaison.cleRecue ||
            DepotEmpreintesAcoustid.de(contexte).cleDisponible(),
        piste,
        prefs.getLong("plus_tard", 0L),
        System.currentTimeMillis(),
    )
    // Pas d'invitation par-dessus le bandeau de vérification.
    if ((repondu || bandeauVerificationVisible()) || !aProposer) return
    // Dismissing by back or by tapping outside only sets repondu. It records no postponement, so
    // only the "later" button writes to the preferences.
    AlertDialog(
        onDismissRequest = { repondu = true },
        modifier = Modifier.testTag("invitation-liaison"),
        title = { Text(stringResource(R.string.invitation_liaison_titre)) },
        text = { Text(stringResource(R.string.invitation_liaison_texte)) },
        confirmButton = {
            TextButton(
                onClick = {
                    repondu = true
                    Navigation.ouvrir(Destination.cles(ServiceCle.ACOUSTID))
                },
            ) { Text(stringResource(R.string.invitation_liaison_repondre)) }
        },
        dismissButton = {
            TextButton(
                onClick = {
                    repondu = true
                    // Mémorise l'instant du report.
                    prefs.edit().putLong("plus_tard", System.currentTimeMillis()).apply()
                },
            ) { Text(stringResource(R.string.invitation_liaison_plus_tard)) }
        },
    )
}
