/*
 * Renders the ListenBrainz settings card: a switch that turns listen sending on or off, then queue
 * status and manual actions. It reads three flows with lifecycle-aware collection: the setting,
 * the set of entered keys and the pending queue. Flipping the switch saves the setting, schedules
 * or cancels the worker, and empties the queue when turned off. The send and verify buttons run in
 * a coroutine scope tied to the composition. They share the busy flag and write their outcome to
 * the same status message.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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

import fr.talraria.acemymusic.coeur.ServiceCle
import fr.talraria.acemymusic.donnees.ListenBrainzWorker
import fr.talraria.acemymusic.radios

import kotlinx.coroutines.launch

/**
 * Carte « ListenBrainz » des réglages : envoi des écoutes à votre compte.
 *
 * Désactivé par défaut ; tant que le jeton n'est pas saisi, la carte invite à le saisir.
 */
@Composable
fun CarteListenBrainz() {
    val contexte = LocalContext.current
    val app = contexte.radios
    val actif by app.reglages.listenBrainz.collectAsStateWithLifecycle()
    val saisies by app.clesLocales.saisies.collectAsStateWithLifecycle()
    val file by app.listenBrainz.file.collectAsStateWithLifecycle()
    val portee = rememberCoroutineScope()
    // Holds the latest result message shown under the buttons. Null hides that text. It is
    // remembered, so it survives recomposition but is lost once the card leaves composition.
    var etat by remember { mutableStateOf<String?>(null) }
    // Set while a send or a token check runs, so both buttons are disabled and only one request is
    // in flight at a time.
    var enCours by remember { mutableStateOf(false) }

    Carte("ListenBrainz") {
        Text(
            text = "Envoie vos écoutes de Ma radio à votre compte ListenBrainz : artiste, titre, " +
                "album, durée et heure, rien d'autre. Désactivé tant que vous ne l'activez pas.",
            style = MaterialTheme.typography.bodySmall,
        )

        Interrupteur(
            "Envoyer mes écoutes",
            actif,
            { coche ->
                app.reglages.changerListenBrainz(coche)
                // Le réveil du worker suit l'interrupteur.
                ListenBrainzWorker.planifier(contexte, coche)
                // Désactiver vide la file.
                if (!coche) app.listenBrainz.vider()
                // Clears any earlier result so a message from before the toggle is not shown
                // afterwards.
                etat = null
            },
        )

        // While disabled, the card stops after the switch; returning from the Carte lambda skips
        // everything below.
        if (!actif) return@Carte

        // Without an entered LISTENBRAINZ key, the card shows only a warning and a link to the key
        // screen, so send and verify are never reachable without a token.
        if (ServiceCle.LISTENBRAINZ !in saisies) {
            Text(
                text = "Il manque votre jeton ListenBrainz : tant qu'il n'est pas saisi, rien n'est gardé ni envoyé.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
            TextButton(
                onClick = { Navigation.ouvrir(Destination.cles(ServiceCle.LISTENBRAINZ)) },
                modifier = Modifier.testTag("vers-cle-listenbrainz"),
            ) { Text("Saisir le jeton") }
            return@Carte
        }

        // Pluralises on the count: a size of 1 gives "1 écoute en attente", a size of 3 gives "3
        // écoutes en attente".
        Text(
            text = if (file.taille == 0) "Rien en attente."
                else "${file.taille} écoute${if (file.taille > 1) "s" else ""} en attente " +
                    "(envoi groupé, au plus toutes les 12 heures, sur le Wi-Fi).",
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.testTag("listenbrainz-file"),
        )

        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Enabled only when the queue is not empty and no request is running.
            OutlinedButton(
                enabled = !enCours && file.taille > 0,
                onClick = {
                    enCours = true
                    portee.launch {
                        // The returned count picks the message: n = 2 gives "2 écoutes envoyées.",
                        // while n = 0 or less gives the retry message.
                        val n = app.listenBrainz.envoyer(true)
                        etat = if (n > 0) "$n écoute${if (n > 1) "s" else ""} envoyée${if (n > 1) "s" else ""}."
                            else "Rien n'a pu être envoyé : réessayez plus tard."
                        enCours = false
                    }
                },
                modifier = Modifier.testTag("listenbrainz-envoyer"),
            ) { Text("Envoyer maintenant") }

            OutlinedButton(
                enabled = !enCours,
                onClick = {
                    enCours = true
                    portee.launch {
                        // A null result is reported as a refused token or an unreachable service.
                        // A blank account name still counts as valid, but no name is shown.
                        val compte = app.listenBrainz.verifierJeton()
                        etat = if (compte == null) "Jeton refusé ou ListenBrainz injoignable."
                            else "Jeton valide" + if (compte.isNotBlank()) " : compte $compte." else "."
                        enCours = false
                    }
                },
                modifier = Modifier.testTag("listenbrainz-verifier"),
            ) { Text("Vérifier le jeton") }
        }

        // Shown in the primary colour only after an action has set a message.
        etat?.let {
            Text(
                text = it,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.primary,
            )
        }
    }
}
