/*
 * Draws a card that links this phone to an account from a name, pseudo and password, and once
 * linked shows the device, the key status and actions to fetch the key again or unlink. Link state
 * comes from the `app.liaison.etat` flow: `liee` picks the form branch or the status branch, and
 * `occupe` disables the buttons while a call runs. Each button launches a call on `app.liaison` in
 * the card's coroutine scope and puts the text it returns into the local `message` shown at the
 * bottom. While the card is composed, autofill is switched off for the host view and all its
 * descendants.
 */
package fr.talraria.acemymusic.ui

import android.os.Build
import android.view.View
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.coeur.compte.CleDuSite
import fr.talraria.acemymusic.getRadios
import kotlinx.coroutines.launch

/**
 * Carte « Compte acé webRadio » : relie ce téléphone au compte pour y recevoir
 * la clé AcoustID du compte, sans la saisir. L'autofill est coupé sur cet écran.
 */
@Composable
fun CarteLiaison() {
    val contexte = LocalContext.current
    val app = contexte.getRadios()
    // Collected with lifecycle awareness, so the card recomposes on each new link state and stops
    // collecting while the lifecycle is below started.
    val etat by app.liaison.etat.collectAsStateWithLifecycle()
    // Coroutines launched here are cancelled when the card leaves the composition, along with any
    // call still in flight.
    val portee = rememberCoroutineScope()

    // Pas d'autofill sur l'écran de liaison : on sauvegarde la valeur de la vue
    // pour la remettre quand on quitte l'écran.
    val vue = LocalView.current
    // Keyed on the view, so if the host view changes, the old view gets its saved value back
    // before the new one is changed.
    DisposableEffect(vue) {
        val avant = vue.importantForAutofill
        vue.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        onDispose { vue.importantForAutofill = avant }
    }

    // Remembered outside the branch choice, so a result text survives the switch between the form
    // and the status view. A null value hides the message line.
    var message by remember { mutableStateOf<String?>(null) }
    // `Build.MODEL` is a Java static field, hence the elvis fallback. The 60-character cap matches
    // the one applied in the name field's `onValueChange`.
    var nom by remember { mutableStateOf((Build.MODEL ?: "").take(60)) }
    var pseudo by remember { mutableStateOf("") }
    var motDePasse by remember { mutableStateOf("") }

    Card(Modifier.fillMaxWidth().testTag("carte-liaison")) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Compte acé webRadio (facultatif)", style = MaterialTheme.typography.titleMedium)
            Text(
                "Relier ce téléphone à votre compte reçoit la clé AcoustID du compte, " +
                    "sans la saisir : les morceaux sans nom sont alors reconnus par leur " +
                    "empreinte. Aucune clé n'est partagée avec l'appli acé webRadio ; ce " +
                    "téléphone a son propre jeton.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            if (!etat.liee) {
                OutlinedTextField(
                    value = nom,
                    onValueChange = { nom = it.take(60) },
                    label = { Text("Nom de cet appareil") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("liaison-nom"),
                )
                OutlinedTextField(
                    value = pseudo,
                    onValueChange = { pseudo = it.trim().take(80) },
                    label = { Text("Pseudo") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(autoCorrectEnabled = false),
                    modifier = Modifier.fillMaxWidth().testTag("liaison-pseudo"),
                )
                OutlinedTextField(
                    value = motDePasse,
                    onValueChange = { motDePasse = it.take(200) },
                    label = { Text("Mot de passe") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(
                        autoCorrectEnabled = false,
                        keyboardType = KeyboardType.Password,
                    ),
                    modifier = Modifier.fillMaxWidth().testTag("liaison-mot-de-passe"),
                )
                // The password uses `isNotEmpty` rather than `isNotBlank`, so one made only of
                // spaces is enough. For example, pseudo "ab", name "Pixel" and an empty password
                // give false.
                val peutRelier = !etat.occupe && pseudo.isNotBlank()
                    && motDePasse.isNotEmpty() && nom.isNotBlank()
                Button(
                    onClick = {
                        val (sendPseudo, sendMotDePasse) = pseudo to motDePasse
                        motDePasse = ""  // effacé tout de suite, avant l'appel
                        portee.launch {
                            message = app.liaison.relier(
                                sendPseudo,
                                sendMotDePasse,
                                nom,
                            )
                        }
                    },
                    enabled = peutRelier,
                    modifier = Modifier.testTag("liaison-relier"),
                ) {
                    // The label follows `occupe` from the shared state, not this click, so it also
                    // changes when another call is running.
                    Text(if (etat.occupe) "Liaison en cours…" else "Relier ce téléphone")
                }
            } else {
                Text(
                    "Relié à votre compte (appareil n° ${etat.appareil?.id}, " +
                        "« ${etat.appareil?.nom.orEmpty()} »).",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
                // Checked in order: a received key wins, then the diagnostic text, then the label
                // of the last site result, then the default. `diagnostic()` is called again on
                // every recomposition.
                val libelleCle = when {
                    etat.cleRecue -> "Clé AcoustID du compte reçue, gardée chiffrée sur ce téléphone."
                    else -> app.liaison.diagnostic()?.texte
                        ?: etat.derniere?.let { CleDuSite.libelle(it) }
                        ?: "Clé AcoustID : pas encore demandée."
                }
                Text(
                    libelleCle,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.testTag("liaison-cle"),
                )
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Button(
                        onClick = {
                            portee.launch {
                                val site = app.liaison.recupererCle(true)
                                // A null result sets `message` to null, which removes any earlier
                                // message instead of keeping it.
                                message = site?.let(CleDuSite::libelle)
                            }
                        },
                        enabled = !etat.occupe,
                        modifier = Modifier.testTag("liaison-recuperer"),
                    ) { Text("Récupérer la clé maintenant") }
                    TextButton(
                        onClick = {
                            portee.launch { message = app.liaison.delier() }
                        },
                        enabled = !etat.occupe,
                        modifier = Modifier.testTag("liaison-delier"),
                    ) { Text("Délier cet appareil") }
                }
            }
            // Shown below both branches, holding the result of whichever action finished last.
            message?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.testTag("liaison-message"),
                )
            }
        }
    }
}
