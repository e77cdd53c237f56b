/*
 * Two Compose cards for the music screen. The first shows how many files need identifying and
 * builds a batch of files with a sure verdict, capped at LOT_MAX. It runs the search through
 * cartePropositionsFortesRecherche and shows the result as a preview dialog with one checkbox per
 * line. Applying the batch asks for write access once for all checked files, then calls
 * appliquerCorrections. The batch, the progress text and the unchecked ids are MutableState
 * objects shared by the card, the dialog and those two functions. The second card only opens the
 * folder dialog.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.coeur.FichierAIdentifier
import fr.talraria.acemymusic.radios
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * take(LOT_MAX) keeps the first sure files in the order of fichiers, so 35 eligible files give a
 * batch of 20.
 */
private const val LOT_MAX = 20

/** Carte des propositions fortes parmi les fichiers à identifier : les
 *  fichiers sûrs se corrigent en un lot, borné à [LOT_MAX], après un aperçu
 *  où chaque ligne peut être décochée. */
@Composable
fun CartePropositionsFortes(message: (String) -> Unit) {
    val context = LocalContext.current
    val radios = context.radios
    val corrections = radios.corrections
    // The State object is kept alongside the delegated value because the helper functions receive
    // the State itself and read its current value when they run, not the value captured at
    // composition.
    val entreesEtat = corrections.entrees.collectAsStateWithLifecycle()
    val entrees by entreesEtat
    val fichesEtat = radios.locaux.fiches.collectAsStateWithLifecycle()
    val fiches by fichesEtat
    val coroutineScope = rememberCoroutineScope()
    val ecriture = rememberDemandeEcriture()

    // The Unit key runs the load once when the card enters composition, not on each recomposition.
    LaunchedEffect(Unit) { corrections.charger() }

    // Recalculé hors du thread principal quand la bibliothèque ou les entrées changent.
    var fichiers by remember { mutableStateOf<List<FichierAIdentifier>>(emptyList()) }
    // A change to fiches or entrees cancels any computation still running and starts a new one.
    // Until the first one finishes, fichiers stays empty, so the count reads 0 and the button
    // stays disabled.
    LaunchedEffect(fiches, entrees) {
        fichiers = withContext(Dispatchers.Default) {
            cartePropositionsFortesFichiers(corrections, fichesEtat, entreesEtat)
        }
    }

    // Le lot en cours de révision (null = pas d'aperçu), l'avancement
    // (null = inactif) et les lignes décochées de l'aperçu.
    val lotEtat = remember { mutableStateOf<List<LigneLot>?>(null) }
    // A non-null lot is what makes the preview dialog appear below.
    var lot by lotEtat
    val avancementEtat = remember { mutableStateOf<String?>(null) }
    val avancement by avancementEtat
    val decochesEtat = remember { mutableStateOf<Set<Long>>(emptySet()) }
    // Holds the ids of unchecked lines, so every line starts checked when the set is empty.
    var decoches by decochesEtat

    Card(Modifier.fillMaxWidth().testTag("carte-propositions-fortes")) {
        Column(
            Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // This counts every file to identify, which can be more than the batch after the index
            // lookup, the verdict filter and the cap.
            Text(
                fichiers.size.toString(),
                style = MaterialTheme.typography.headlineSmall,
                color = MaterialTheme.colorScheme.primary,
            )
            Text(
                "fichiers à identifier : propositions fortes (score ≥ 85) en un lot",
                style = MaterialTheme.typography.bodySmall,
            )
            avancement?.let {
                Text(it, style = MaterialTheme.typography.labelSmall)
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            // A non-null avancement blocks a second launch while a search or an application is
            // still running.
            OutlinedButton(
                enabled = avancement == null && fichiers.isNotEmpty(),
                onClick = {
                    // Seuls les fichiers indexés au verdict sûr entrent dans le lot.
                    val elus = fichiers.mapNotNull { fiches[it.id] }
                        .filter { corrections.verdict(it).sure }
                        .take(LOT_MAX)
                    if (elus.isEmpty()) {
                        // Nothing is launched here, so lot and avancement stay unchanged.
                        message("Aucun fichier modifiable parmi les fichiers à identifier.")
                    } else {
                        // The states are passed as they are because lot, decoches and avancement
                        // live only in this composable.
                        coroutineScope.launch {
                            // Runs in the card's remembered scope, so it is cancelled if the card
                            // leaves composition. It receives the states it has to fill, including
                            // lotEtat, which opens the preview.
                            cartePropositionsFortesRecherche(
                                elus, message, corrections, avancementEtat, fichesEtat, decochesEtat, lotEtat,
                            )
                        }
                    }
                },
                modifier = Modifier.testTag("lot-fort"),
            ) { Text("Propositions fortes (≥ 85)")
            }
        }
    }

    // The local copy lets Kotlin smart-cast the delegated property to non-null.
    val lancé = lot
    if (lancé != null) {
        // Seules les lignes cochées seront appliquées.
        val aCorriger = lancé.filterNot { it.f.id in decoches }
        // Dismissing clears only lot; decoches keeps whatever ids it held.
        AlertDialog(
            onDismissRequest = { lot = null },
            title = { Text("Propositions fortes (${lancé.size})") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(
                        "Seuls les champs qui changent sont écrits (jamais la pochette) ; chaque " +
                            "fichier est renommé « Artiste - Titre (année).ext » (sans écraser un " +
                            "autre fichier) ; copie de secours de chaque fichier ; une seule " +
                            "demande d'Android pour le lot.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    LazyColumn(Modifier.heightIn(max = 420.dp)) {
                        // Keying by file id keeps each checkbox tied to its file. Checking removes
                        // the id from decoches, and unchecking adds it.
                        items(lancé, key = { it.f.id }) { ligne ->
                            ligneLotAppliquée(ligne, ligne.f.id !in decoches) { cochee ->
                                decoches = if (cochee) decoches - ligne.f.id else decoches + ligne.f.id
                            }
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = aCorriger.isNotEmpty(),
                    modifier = Modifier.testTag("appliquer-lot"),
                    onClick = {
                        lot = null
                        ecriture.demander(aCorriger.map { it.f.id }) { ok ->
                            if (!ok) {
                                // On refusal nothing was launched and the dialog is already
                                // closed.
                                message("Refusé : rien n'a changé.")
                            } else coroutineScope.launch {
                                // Only the checked lines are applied, using the same avancement
                                // state that disables the launch button while it runs.
                                appliquerCorrections(aCorriger, message, corrections, avancementEtat)
                            }
                        }
                    },
                ) { Text("Appliquer (${aCorriger.size})") }
            },
            dismissButton = {
                TextButton({ lot = null }) { Text("Annuler") }
            },
        )
    }
}

/** Carte donnant accès aux dossiers parcourus en plus de ceux d'Android. */
@Composable
fun CarteDossiersSuivis() {
    // This flag alone controls whether the folder dialog is shown.
    var dossiers by remember { mutableStateOf(false) }

    Card(Modifier.fillMaxWidth().testTag("carte-dossiers-suivis")) {
        Column(
            Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text("📁", style = MaterialTheme.typography.headlineSmall)
            Text(
                "dossiers parcourus en plus de ceux d'Android",
                style = MaterialTheme.typography.bodySmall,
            )
            OutlinedButton(
                onClick = { dossiers = true },
                modifier = Modifier.testTag("action-dossiers-suivis"),
            ) { Text("Dossiers suivis") }
        }
    }

    if (dossiers) {
        // The dialog's close callback resets the flag, which removes the dialog on the next
        // recomposition.
        DialogueDossiers { dossiers = false }
    }
}

/** Une ligne de l'aperçu du lot : la case, le fichier, la proposition retenue et ce qui change. */
@Composable
private fun ligneLotAppliquée(ligne: LigneLot, cochee: Boolean, changer: (Boolean) -> Unit) {
    // Top alignment keeps the checkbox level with the file name when several change lines follow.
    Row(verticalAlignment = Alignment.Top) {
        Checkbox(checked = cochee, onCheckedChange = changer)
        // weight(1f) gives the text column all the width left after the checkbox.
        Column(Modifier.weight(1f)) {
            Text(ligne.f.nom, style = MaterialTheme.typography.labelLarge)
            Text(ligne.source, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Each change string gets its own line, so a file with three changed fields shows
            // three lines.
            ligne.changements.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
    }
}
