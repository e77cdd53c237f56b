/*
 * Jetpack Compose card for entering the per-service keys and tokens. CarteCles chooses the
 * displayed service from its argument or from saved state, and keeps autofill away from the host
 * view. It hands that service to PanneauCle, which reads the set of already-saved services from
 * radios.clesLocales and pairs the service with a description, a sign-up link and a note on
 * request pace. ChampCle owns the masked input and reports back through the enregistrer and
 * effacer callbacks. A saved value is never read back into the field; only whether one exists
 * changes the labels and buttons.
 */
package fr.talraria.acemymusic.ui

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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.coeur.ServiceCle
import fr.talraria.acemymusic.donnees.DepotEmpreintesAcoustid
import fr.talraria.acemymusic.radios

/**
 * Saisie des clés de service.
 * Une clé saisie reste sur ce téléphone, chiffrée, et n'est envoyée qu'au service
 * concerné.
 */

/** Carte des clés de service ; [cle] préchoisit le service affiché. */
@Composable
fun CarteCles(cle: ServiceCle?) {
    // Les clés ne doivent pas être proposées à l'autofill, ni la vue ni ses descendants.
    val vue = LocalView.current
    // Keyed on the host view, which is the view holding the whole composition, so the exclusion
    // covers the entire screen while the card is shown. The previous flag is captured before the
    // change and restored on dispose, so leaving the card does not keep autofill disabled.
    DisposableEffect(vue) {
        val ancien = vue.importantForAutofill
        vue.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        onDispose { vue.importantForAutofill = ancien }
    }
    // Le choix survit à la rotation ; un service préchoisi qui change remplace le
    // service affiché.
    var service by rememberSaveable { mutableStateOf(cle ?: ServiceCle.ACOUSTID) }
    // Runs on entry and each time cle changes. A non-null cle overrides the saved choice,
    // including after a recreation. For example, with DISCOGS restored and cle now JAMENDO, the
    // card shows JAMENDO; with cle null, the saved or default ACOUSTID choice stays.
    LaunchedEffect(cle) { cle?.let { service = it } }
    Card(Modifier.fillMaxWidth().testTag("carte-cles")) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Reconnaissance et identification", style = MaterialTheme.typography.titleMedium)
            Text(
                "Chaque clé est saisie ici, gardée chiffrée sur ce téléphone seulement et envoyée " +
                    "uniquement au service concerné.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Les éléments du panneau s'empilent l'un sous l'autre.
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Switching service here also resets ChampCle's typed text and error flag, because
                // both are remembered per key.
                PanneauCle(service)
            }
            // Le jeton Discogs ne se demande nulle part ailleurs : son entrée est ici.
            if (service != ServiceCle.DISCOGS) TextButton(
                onClick = { Navigation.ouvrir(Destination.cles(ServiceCle.DISCOGS)) },
                modifier = Modifier.testTag("vers-cle-discogs"),
            ) { Text("Saisir le jeton Discogs") }
        }
    }
}

@Composable
private fun PanneauCle(cle: ServiceCle) {
    // saisies is a flow of the services that have a saved value; membership in it drives the
    // "saved" state of the field. The lifecycle-aware collection stops while the screen is below
    // the started state.
    val radios = LocalContext.current.radios
    val saisies by radios.clesLocales.saisies.collectAsStateWithLifecycle()
    val navigateur = LocalUriHandler.current
    // Exhaustive over the five ServiceCle values, yielding description to (link label to URL),
    // destructured here. A new ServiceCle entry needs a branch here and another in the pace text
    // below, or the code stops compiling.
    val (description, lien) = when (cle) {
        ServiceCle.ACOUSTID ->
            "Identifie vos fichiers sans tags à partir de leur empreinte " +
                "(seule l'empreinte part, jamais le son) : Ménage, Corriger les tags, fichiers à " +
                "identifier. Gratuit pour un usage non commercial." to
                ("Obtenir une clé sur acoustid.org ↗" to "https://acoustid.org/new-application")
        ServiceCle.DISCOGS ->
            "Source de « Corriger les tags » : propositions d'album, " +
                "d'année et de pochette tirées de Discogs." to
                ("Créer un jeton sur discogs.com ↗" to "https://www.discogs.com/settings/developers")
        ServiceCle.JAMENDO ->
            "Titres libres de droits : retrouve la source libre (licence " +
                "Creative Commons, page de l'artiste, pochette) d'un titre de Jamendo. Seuls " +
                "l'artiste et le titre sont envoyés. Clé « client_id » gratuite." to
                ("Obtenir une clé sur devportal.jamendo.com ↗" to "https://devportal.jamendo.com/")
        ServiceCle.LISTENBRAINZ ->
            "Envoie vos écoutes à ListenBrainz (réglage « Envoyer mes " +
                "écoutes » juste en dessous, désactivé par défaut). Le jeton est dans votre " +
                "profil ListenBrainz." to
                ("Copier mon jeton sur listenbrainz.org ↗" to "https://listenbrainz.org/settings/")
        ServiceCle.DOGMAZIC ->
            "Découvertes : de la musique sous licence libre de Dogmazic, " +
                "choisie d'après les genres de votre bibliothèque. Compte gratuit ; dans votre " +
                "compte Dogmazic, « Clé d'API » (de préférence au mot de passe)." to
                ("Créer un compte sur dogmazic.net ↗" to "https://www.dogmazic.net")
    }

    Text(description, style = MaterialTheme.typography.bodyMedium)

    // Removal goes through the same changer call with an empty value. A saved AcoustID key is also
    // handed to the fingerprint depot, which schedules the catch-up of files without a fingerprint.
    ChampCle(
        cle = cle,
        enregistree = cle in saisies,
        enregistrer = { v ->
            radios.clesLocales.changer(cle, v)
                .also { if (it && cle == ServiceCle.ACOUSTID) DepotEmpreintesAcoustid.de(radios).enregistrerCle(v) }
        },
        effacer = { radios.clesLocales.changer(cle, "") },
    )
    // openUri throws when no app can open the link; runCatching swallows that, so the tap does
    // nothing instead of crashing.
    TextButton(
        onClick = { runCatching { navigateur.openUri(lien.second) } },
        modifier = Modifier.testTag("obtenir-${cle.code}"),
    ) { Text(lien.first) }
    // Informational text only; nothing in this file enforces these rates.
    Text(
        // La cadence des requêtes de chaque service.
        when (cle) {
            ServiceCle.ACOUSTID ->
                "Au plus 3 requêtes par seconde ; un lot du Ménage traite 100 fichiers au plus."
            ServiceCle.DISCOGS ->
                "Au plus une requête par seconde ; une pause si Discogs signale sa limite."
            ServiceCle.JAMENDO ->
                "Une requête par fichier libre de droits, à son premier affichage ou sur demande ; " +
                    "échec gardé 30 jours."
            ServiceCle.LISTENBRAINZ ->
                "Aucune requête avant l'envoi : écoutes groupées par 100, au plus toutes les " +
                    "12 heures, sur le Wi-Fi."
            ServiceCle.DOGMAZIC ->
                "Une ouverture de session, la liste des genres gardée 7 jours, une requête par " +
                    "tirage de 30 titres."
        },
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * Masked single-line input with Save and Remove actions. enregistrer returns whether the value was
 * accepted, and enregistree only changes labels and which controls appear.
 */
@Composable
private fun ChampCle(
    cle: ServiceCle,
    enregistree: Boolean,
    enregistrer: (String) -> Boolean,
    effacer: () -> Unit,
) {
    // Both states are keyed on cle, so moving to another service drops any half-typed secret and
    // any refusal message.
    var saisie by remember(cle) { mutableStateOf("") }
    var refusee by remember(cle) { mutableStateOf(false) }
    val focus = LocalFocusManager.current
    // Accord du message avec le genre du nom de la clé.
    val article = if (cle.feminin) "la" else "le"
    // Every edit is trimmed and cut to 200 characters, then clears the refusal flag. Pasting " abc
    // \n" leaves "abc". Because trimming happens on each keystroke, a typed trailing space
    // vanishes at once; the next character then joins directly, so typing "a b" ends up as "ab".
    OutlinedTextField(
        value = saisie,
        onValueChange = {
            saisie = it.trim().take(200)
            refusee = false
        },
        label = {
            Text(
                when {
                    // With nothing saved, the label is the capitalised name. Once a value exists,
                    // the "Nouvelle/Nouveau … (masquée)" wording tells the user that typing
                    // replaces the hidden saved value.
                    !enregistree -> cle.nom.replaceFirstChar(Char::uppercase)
                    cle.feminin -> "Nouvelle ${cle.nom} (enregistrée, masquée)"
                    else -> "Nouveau ${cle.nom} (enregistré, masqué)"
                },
            )
        },
        supportingText = if (refusee) ({ Text("Valeur refusée : vérifiez $article ${cle.nom} ${if (cle.feminin) "copiée" else "copié"}.") }) else null,
        isError = refusee,
        singleLine = true,
        // Jamais de correction clavier sur un secret.
        keyboardOptions = KeyboardOptions(
            autoCorrectEnabled = false,
            keyboardType = KeyboardType.Password,
        ),
        visualTransformation = PasswordVisualTransformation(),
        modifier = Modifier.fillMaxWidth().testTag("champ-cle-${cle.code}"),
    )
    // FlowRow lets the two buttons wrap onto a second line on narrow screens.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Disabled while the input is blank, so an empty value, which effacer uses for removal,
        // cannot be sent through this button.
        Button(
            enabled = saisie.isNotBlank(),
            onClick = {
                if (enregistrer(saisie)) {
                    // Accepted: the secret is cleared from memory state, and dropping focus closes
                    // the keyboard.
                    saisie = ""
                    focus.clearFocus()
                } else {
                    // Rejected: the text is kept so the user can correct it, and the field turns
                    // to its error state until the next edit.
                    refusee = true
                }
            },
            modifier = Modifier.testTag("enregistrer-${cle.code}"),
        ) { Text("Enregistrer") }
        if (enregistree) {
            // Removal clears the saved value through effacer and also empties any pending input.
            TextButton(onClick = { effacer(); saisie = "" }) { Text("Retirer") }
        }
    }
    // Shown only once a value is saved; feminin picks the "Clé" or "Jeton" wording, matching the
    // grammatical gender of the service's key name.
    if (enregistree) {
        Text(
            if (cle.feminin) "Clé gardée sur ce téléphone seulement, chiffrée."
            else "Jeton gardé sur ce téléphone seulement, chiffré.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.primary,
        )
    }
}
