/*
 * Builds three Compose settings cards: an about card, an advanced card with an audio diagnostic
 * and a transitions log, and an Android Auto guide. CarteAvance shows DiagnosticAudio state, reads
 * it again once shown, and can reveal the DiagnosticAudio text on demand.
 * EntreeJournalEnchainements shows a summary from chargerJournalEnchainements once it arrives. Its
 * button opens EcranJournalEnchainements, which reloads JournalEnchainements whenever a version
 * counter changes. CarteAndroidAuto checks once whether Android Auto is installed and offers a
 * button that opens its most specific available settings screen.
 */
package fr.talraria.acemymusic.ui

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import fr.talraria.acemymusic.BuildConfig
import fr.talraria.acemymusic.coeur.EntreeJournal
import fr.talraria.acemymusic.lecture.DiagnosticAudio
import fr.talraria.acemymusic.lecture.JournalEnchainements

// Cartes des réglages : À propos, Avancé, Android Auto.

private const val ANDROID_AUTO = "com.google.android.projection.gearhead"

/**
 * Shows the version name and code from BuildConfig, then the what's-new and checks entries.
 */
@Composable
fun CarteAPropos() = Carte("À propos") {
    Text(
        text = "Logiciel libre GPL-3.0 · ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE}) · " +
            "Propulsé par Smart Media Player et ace_step.cpp",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    Text(
        text = "acé myMusic n'est pas affilié, approuvé ou commandité par AceMusic, ACE Studio, ou toute autre marque tierce.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    EntreeQuoiDeNeuf()
    EntreeVerifications()
}

/** Diagnostic du son + journal des enchaînements. */
@Composable
fun CarteAvance() {
    val context = LocalContext.current
    Carte("Avancé") {
        Text("Diagnostic du son (sortie, normalisation)", style = MaterialTheme.typography.titleSmall)
        // The initial value is read during composition so the first frame already has text; the
        // effect below replaces it once after the card appears.
        val etat = remember { mutableStateOf(DiagnosticAudio.etat(context)) }
        // Relit l'état une fois la carte affichée.
        LaunchedEffect(Unit) { etat.value = DiagnosticAudio.etat(context) }
        Text(
            etat.value,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.testTag("diagnostic-son"),
        )
        // This toggle is remembered only while the card stays composed, so the log is hidden again
        // each time the card is recreated.
        val afficherJournal = remember { mutableStateOf(false) }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OutlinedButton(onClick = { afficherJournal.value = !afficherJournal.value }) {
                Text(if (afficherJournal.value) "Masquer le journal" else "Voir le journal")
            }
        }
        if (afficherJournal.value) {
            // Only the last 4000 characters are shown: a 10,000-character text displays from
            // character 6,000 on, a shorter one is shown whole, and an empty one shows "Vide.".
            Text(
                DiagnosticAudio.texte().toString().takeIf { it.isNotEmpty() }?.takeLast(4000) ?: "Vide.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        EntreeJournalEnchainements()
    }
}

/** Instructions guidées pour afficher acé myMusic dans le lanceur Android Auto. */
@Composable
fun CarteAndroidAuto() {
    val context = LocalContext.current
    // getPackageInfo throws when the package is absent, and runCatching turns that into false.
    // With no remember key, the check runs once per composition of this card and is not repeated
    // if Android Auto is installed meanwhile.
    val installe = remember {
        runCatching { context.packageManager.getPackageInfo(ANDROID_AUTO, 0); true }
            .getOrDefault(false)
    }
    Carte("Android Auto") {
        Text(
            "acé myMusic n'est pas installée depuis le Play Store : Android Auto ne l'affiche qu'après " +
                "avoir autorisé les « sources inconnues ». À faire une fois, téléphone à l'arrêt :",
            style = MaterialTheme.typography.bodySmall,
        )
        // Each step is a separate Text, in list order.
        for (etape in listOf(
            "1. Ouvrez les réglages d'Android Auto (bouton ci-dessous, ou Paramètres du téléphone → " +
                "Appareils connectés → Android Auto).",
            "2. Touchez 10 fois « Version » en bas de la page, puis acceptez d'activer les " +
                "paramètres pour les développeurs.",
            "3. Menu ⋮ en haut à droite → « Paramètres pour les développeurs » → cochez " +
                "« Sources inconnues ».",
            "4. Revenez aux réglages d'Android Auto → « Personnaliser le lanceur » → " +
                "cochez acé myMusic.",
            "5. Débranchez puis rebranchez le téléphone (ou relancez Android Auto) : acé myMusic " +
                "apparaît dans la voiture.",
        )) {
            Text(etape, style = MaterialTheme.typography.bodySmall)
        }
        if (installe) {
            // Keyed on context so the click lambda is rebuilt only when the context changes.
            val ouvrirReglages: () -> Unit = remember(context) {
                {
                    // Tries the settings action first, restricted to the Android Auto package. If
                    // no activity resolves it, the code uses Android Auto's launch intent, and if
                    // that is null, the system app-details page for the package.
                    val direct = Intent("com.android.settings.action.IA_SETTINGS")
                        .setPackage(ANDROID_AUTO)
                    val cible = if (context.packageManager.resolveActivity(direct, 0) != null) {
                        direct
                    } else {
                        // Repli : lancer Android Auto, sinon sa page dans les paramètres.
                        context.packageManager.getLaunchIntentForPackage(ANDROID_AUTO)
                            ?: Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:$ANDROID_AUTO"),
                            )
                    }
                    // FLAG_ACTIVITY_NEW_TASK lets the start work from a non-Activity context;
                    // runCatching discards any exception thrown by startActivity, so the click
                    // then does nothing.
                    runCatching { context.startActivity(cible.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                }
            }
            OutlinedButton(onClick = ouvrirReglages) {
                Text("Ouvrir les réglages Android Auto")
            }
        } else {
            Text(
                "Android Auto n'est pas installé sur ce téléphone.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Text(
            "Rien n'est à saisir en voiture : Mon mix et la reprise de la dernière écoute y sont directement.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** Le journal des enchaînements dans les réglages : son résumé de la journée, une fois chargé, qui ouvre le journal. */
@Composable
private fun EntreeJournalEnchainements() {
    val c = LocalContext.current
    // Null until the load finishes, so neither the summary nor the button is shown before then.
    val resume = remember { mutableStateOf<String?>(null) }
    val ouvert = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { resume.value = chargerJournalEnchainements(c) }
    resume.value?.let {
        Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        OutlinedButton(onClick = { ouvert.value = true }, modifier = Modifier.testTag("voir-enchainements")) {
            Text("Journal des enchaînements")
        }
    }
    // The full-screen log stays composed while ouvert is true; its close callback sets it back to
    // false.
    if (ouvert.value) EcranJournalEnchainements { ouvert.value = false }
}

/** Le journal des enchaînements en plein écran, relu à l'ouverture et après « Effacer » ; [fermer] le referme. */
@Composable
private fun EcranJournalEnchainements(fermer: () -> Unit) {
    val c = LocalContext.current
    val toutes = remember { mutableStateOf(emptyList<EntreeJournal>()) }
    // Starts filtered to entries whose rate flag is true.
    val seulementRates = remember { mutableStateOf(true) }
    // Passed to the content; changing it restarts the effect below and rereads the log.
    val version = remember { mutableIntStateOf(0) }
    // Keyed on the counter, so it runs on opening and after each change.
    // chargerJournalEnchainements is awaited before JournalEnchainements.toutes() is read.
    LaunchedEffect(version.intValue) {
        chargerJournalEnchainements(c)
        toutes.value = JournalEnchainements.toutes()
    }
    // Recomputed on each recomposition from the current list and filter, so toggling the filter
    // needs no reload.
    val montrees = if (seulementRates.value) toutes.value.filter { it.rate } else toutes.value
    DialoguePleinEcran(fermer, "journal-enchainements") {
        EcranJournalEnchainementsContenu(montrees, fermer, toutes, seulementRates, c, version)
    }
}
