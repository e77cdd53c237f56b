/*
 * Shows a settings card where the user enters a Lidarr server address and API key, then picks a
 * root folder and profiles once the server's lists are known. The unsaved field text and any local
 * refusal live in remembered state. Everything saved comes from the repository's observed view:
 * the address, the masked key, status, error and busy flags, the lists and the current choices.
 * Saving goes through the repository first, and a test runs only if it accepts the input. Each
 * menu or toggle choice is written straight back to the repository, which then publishes an
 * updated view.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import fr.talraria.acemymusic.coeur.Lidarr
import fr.talraria.acemymusic.donnees.DepotLidarr
import fr.talraria.acemymusic.donnees.VueLidarr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import fr.talraria.acemymusic.getRadios

/**
 * La carte « Lidarr » : adresse et clé du serveur, puis choix du dossier racine
 * et des profils une fois les listes connues.
 *
 * Carte auto-contenue : elle tient son propre état local (champs, refus).
 */
@Composable
fun CarteLidarr() {
    val radios = getRadios(LocalContext.current)
    val depot = radios.lidarr
    // Collected with lifecycle awareness, so each new view from the repository recomposes the card
    // while it is visible.
    val vue by depot.vue.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val focus = LocalFocusManager.current
    // Keyed on the saved address, so whenever the repository's address changes the field is reset
    // to it and any unsaved typing is lost; a null address gives an empty field.
    var adresse by remember(vue.adresse) { mutableStateOf(vue.adresse ?: "") }
    // The key field is never filled from the view; a saved key only appears masked in the label.
    var cle by remember { mutableStateOf("") }
    // Holds the refusal text returned by the repository's save; any edit to either field clears
    // it.
    var refus by remember { mutableStateOf<String?>(null) }

    Carte(titre = "Lidarr") {
        Text(
            "Envoyez à votre Lidarr les albums des titres à obtenir : c'est Lidarr qui " +
                "télécharge, pas l'appli. Le site n'appelle jamais Lidarr ; adresse et clé " +
                "restent sur ce téléphone.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )

        // Every keystroke trims the text and caps it at 300 characters, so leading or trailing
        // spaces can never be typed.
        OutlinedTextField(
            value = adresse,
            onValueChange = { adresse = it.trim().take(300); refus = null },
            modifier = Modifier.fillMaxWidth().testTag("lidarr-adresse"),
            label = { carteLidarrAide() },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Uri,
                autoCorrectEnabled = false,
            ),
            singleLine = true,
        )
        // The warning is computed from the current unsaved text on every recomposition; it is only
        // displayed and does not disable saving.
        Lidarr.avertissement(adresse)?.let {
            Text(
                it,
                modifier = Modifier.testTag("lidarr-avertissement"),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // Same rule as the address, with a 200-character cap; the visual transformation hides the
        // text without changing the stored value.
        OutlinedTextField(
            value = cle,
            onValueChange = { cle = it.trim().take(200); refus = null },
            modifier = Modifier.fillMaxWidth().testTag("lidarr-cle"),
            label = { carteLidarrEtiquetteCle(vue) },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                autoCorrectEnabled = false,
            ),
            singleLine = true,
        )

        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The buttons receive the unsaved field values, not the saved ones, and report a
            // refusal back through the lambda.
            carteLidarrBoutons(depot, adresse, focus, scope, vue, cle) { refus = it }
        }

        (refus ?: vue.message)?.let {
            // A local refusal takes priority over the repository message and is always shown in
            // the error colour; a repository message uses the error colour only when the view
            // flags an error, otherwise the primary colour.
            val couleur = if (refus != null || vue.erreur) {
                MaterialTheme.colorScheme.error
            } else {
                MaterialTheme.colorScheme.primary
            }
            Text(
                it,
                modifier = Modifier.testTag("lidarr-message"),
                color = couleur,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        // The choices appear only once the view holds lists, so a card without a successful test
        // shows none of them.
        vue.listes?.let { listes ->
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Folders are shown as they are, so the name function is identity and the saved
                // root is passed directly as the current choice.
                ChoixListe("Dossier racine", listes.dossiers, vue.racine, { it }, "lidarr-racine") {
                    depot.choisirRacine(it)
                }
                // The current profile is found by id; if the saved id is not in the list, nothing
                // is selected and the button reads "à choisir". Only the id is written back.
                ChoixListe(
                    "Profil de qualité",
                    listes.qualites,
                    listes.qualites.firstOrNull { it.id == vue.qualite },
                    { it.nom },
                    "lidarr-qualite",
                ) { depot.choisirQualite(it.id) }
                ChoixListe(
                    "Profil de métadonnées",
                    listes.metadonnees,
                    listes.metadonnees.firstOrNull { it.id == vue.metadonnees },
                    { it.nom },
                    "lidarr-metadonnees",
                ) { depot.choisirMetadonnees(it.id) }
                // Lancer la recherche à l'ajout, ou laisser Lidarr attendre qu'elle
                // soit déclenchée à la main.
                Interrupteur(
                    "Lancer la recherche à l'ajout",
                    vue.recherche,
                    { depot.changerRecherche(it) },
                )
                // The text depends only on the view's setting flag, not on which menus show a
                // value here.
                Text(
                    if (vue.regle) {
                        "« Envoyer à Lidarr » apparaît à côté de « ↓ Obtenir »."
                    } else {
                        "Choisissez le dossier racine et les profils pour faire apparaître " +
                            "« Envoyer à Lidarr »."
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/** Un menu déroulant sur une valeur de liste (dossier, profil). */
@Composable
private fun <T> ChoixListe(
    libelle: String,
    valeurs: List<T>,
    choisi: T?,
    nom: (T) -> String,
    tag: String,
    changer: (T) -> Unit,
) {
    // Each menu keeps its own open state, so opening one menu does not affect the others.
    var ouvert by remember { mutableStateOf(false) }
    // The box anchors the dropdown to the button's top-left corner.
    Box(contentAlignment = Alignment.TopStart) {
        OutlinedButton(
            onClick = { ouvert = true },
            modifier = Modifier.testTag(tag),
            enabled = valeurs.isNotEmpty(),
        ) {
            // Label precedence: the chosen value's name, then "aucun dans Lidarr" for an empty
            // list, else "à choisir"; with an empty list the button is also disabled, so the menu
            // cannot open.
            val actuel = choisi?.let(nom) ?: if (valeurs.isEmpty()) "aucun dans Lidarr" else "à choisir"
            Text("$libelle : $actuel ▾", maxLines = 2)
        }
        DropdownMenu(
            expanded = ouvert,
            onDismissRequest = { ouvert = false },
        ) {
            for (v in valeurs) {
                DropdownMenuItem(
                    text = { choixListeTexte(v, choisi, nom) },
                    onClick = { ouvert = false; changer(v) },
                )
            }
        }
    }
}

/** L'étiquette du champ d'adresse, avec la forme attendue. */
@Composable
private fun carteLidarrAide() {
    Text("Adresse (http://hôte:8686)")
}

/** L'étiquette du champ de clé ; une clé déjà enregistrée est rappelée masquée. */
@Composable
private fun carteLidarrEtiquetteCle(vue: VueLidarr) {
    // When the view has a masked key, it is shown in the label, e.g. "Clé d'API (enregistrée :
    // …)"; otherwise the plain label is shown.
    Text(vue.masquee?.let { "Clé d'API (enregistrée : $it)" } ?: "Clé d'API")
}

/**
 * « Enregistrer et tester » : un refus local passe par [refuser], sinon le serveur est interrogé ;
 * « Oublier » efface les réglages enregistrés.
 */
@Composable
private fun carteLidarrBoutons(
    depot: DepotLidarr,
    adresse: String,
    focus: FocusManager,
    portee: CoroutineScope,
    vue: VueLidarr,
    cle: String,
    refuser: (String) -> Unit,
) {
    // Focus is cleared first to dismiss the keyboard. Saving runs synchronously and returns either
    // a refusal or null; only on null is the test launched in the card's coroutine scope. The
    // button is disabled while the view reports work in progress.
    OutlinedButton(
        onClick = {
            focus.clearFocus()
            val refus = depot.enregistrer(adresse, cle)
            if (refus != null) refuser(refus) else portee.launch { depot.tester() }
        },
        enabled = !vue.enCours,
        modifier = Modifier.testTag("lidarr-tester"),
    ) { Text("Enregistrer et tester") }
    // "Oublier" is offered only when a saved address exists, and it is also disabled while work is
    // in progress.
    if (vue.adresse != null) {
        OutlinedButton(onClick = { depot.oublier() }, enabled = !vue.enCours) { Text("Oublier") }
    }
}

/** Le texte d'une valeur du menu ; la valeur choisie est cochée. */
@Composable
private fun <T> choixListeTexte(v: T, choisi: T?, nom: (T) -> String) {
    // The check mark relies on == between the item and the current choice.
    Text((if (v == choisi) "✓ " else "") + nom(v))
}
