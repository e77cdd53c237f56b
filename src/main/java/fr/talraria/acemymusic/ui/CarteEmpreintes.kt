/*
 * Shows a card that summarises acoustic fingerprint progress and runs a batch AcoustID
 * identification of files lacking tags. It collects three flows as lifecycle-aware state: the
 * fingerprint repository's state, the "on mains power only" setting and the local file map. The
 * list of untagged candidates is rebuilt whenever the files change. The batch button launches a
 * coroutine that reports progress through the `fait` counter, then posts a result message and
 * recomputes `radios.menage`.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.coeur.ServiceCle
import fr.talraria.acemymusic.donnees.DepotEmpreintesAcoustid
import fr.talraria.acemymusic.getRadios
import kotlinx.coroutines.launch

@Composable
fun CarteEmpreintes(message: (String) -> Unit) {
    val contexte = LocalContext.current
    val radios = getRadios(contexte)
    // Remembered so the same repository instance is reused across recompositions instead of
    // fetched on each one.
    val acoustid = remember {
        DepotEmpreintesAcoustid.de(contexte)
    }
    val etat by acoustid.etat.collectAsStateWithLifecycle()
    val enCharge by radios.reglages.analyseEnCharge.collectAsStateWithLifecycle()
    val fichiers by radios.locaux.fiches.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // -1 means no batch is running; from 0 upward it counts processed files, which shows the
    // second progress bar and disables the batch button.
    var fait by remember { mutableIntStateOf(-1) }
    val ids = remember(fichiers) { radios.rangement.identifications().keys }
    // Keeps files with a blank artist or title that are not already identified, come from
    // "mediastore" and are not in `longs()`; it is recomputed only when `fichiers` or `ids`
    // change.
    val sansTags = remember(fichiers, ids) {
        val longs = radios.typesFichiers.longs()
        fichiers.values
            .filter { (it.artiste.isBlank() || it.titre.isBlank()) && it.id !in ids && it.source == "mediastore" && it.id !in longs }
            .map { it.id }
    }
    Card(Modifier.fillMaxWidth().testTag("carte-empreintes")) {
        Column(
            Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "${etat.calculees}",
                style = MaterialTheme.typography.headlineSmall,
                color = MaterialTheme.colorScheme.primary
            )
            Text(
                "empreintes calculées" +
                    (if (etat.enAttente > 0) " · ${etat.enAttente} en attente" +
                        (if (etat.enCours) " (en cours)" else if (enCharge) " (sur secteur)" else "")
                    else ""),
                style = MaterialTheme.typography.bodySmall
            )
            // Fraction done, with the denominator kept at least 1 to avoid dividing by zero; 30
            // computed and 10 pending gives 0.75.
            if (etat.enAttente > 0) LinearProgressIndicator(
                progress = {
                    etat.calculees /
                        (etat.calculees + etat.enAttente).coerceAtLeast(1).toFloat()
                },
                modifier = Modifier.fillMaxWidth()
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    enCharge,
                    {
                        radios.reglages.changerAnalyseEnCharge(it)
                        // Restarts fingerprinting so the new power setting takes effect at once.
                        DepotEmpreintesAcoustid.relancer(contexte)
                    },
                    Modifier.testTag("empreintes-secteur")
                )
                Text("sur secteur seulement", style = MaterialTheme.typography.bodySmall)
            }
            // The denominator is capped at 100 to match the batch size; with 250 candidates and 40
            // done the bar shows 0.4.
            if (fait >= 0) LinearProgressIndicator(
                progress = { fait / sansTags.size.coerceIn(1, 100).toFloat() },
                modifier = Modifier.fillMaxWidth()
            )
            if (sansTags.isNotEmpty()) OutlinedButton(
                onClick = {
                    val lot = sansTags.take(100)
                    fait = 0
                    scope.launch {
                        // The callback updates `fait` as files are processed; a negative result
                        // means no key is configured, as the message below reports.
                        val n = radios.lots.identifierAcoustid(lot) { fait = it }
                        // Resetting to -1 hides the batch bar and re-enables the button before the
                        // result is shown.
                        fait = -1
                        message(
                            if (n < 0) "AcoustID : aucune clé (à saisir dans Réglages › Reconnaissance et identification)."
                            else "AcoustID : $n fichier(s) sur ${lot.size} identifié(s) ; leurs noms sont proposés dans « noms non conformes »."
                        )
                        // Recomputed after the batch so newly identified files are taken into
                        // account there.
                        radios.menage.calculer()
                    }
                },
                Modifier.testTag("acoustid-lot"),
                enabled = fait < 0
            ) { Text("Identifier ${minOf(sansTags.size, 100)} sans tags (AcoustID)", maxLines = 1) }
            // Opens the key entry screen for the AcoustID service.
            TextButton(
                onClick = { Navigation.ouvrir(Destination.cles(ServiceCle.ACOUSTID)) },
                modifier = Modifier.testTag("vers-cle-acoustid")
            ) { Text("AcoustID : clé ›") }
        }
    }
}
