package fr.talraria.acemymusic.ui

import androidx.compose.runtime.State
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.R
import fr.talraria.acemymusic.coeur.MaRadio
import fr.talraria.acemymusic.coeur.Minuterie
import fr.talraria.acemymusic.coeur.Repetition
import fr.talraria.acemymusic.lecture.EtatLecture
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Le rang de lecture : aléatoire, répétition, minuterie et file
 * d'attente, plus « Continuer avec Ma radio » en fin de liste. La file
 * s'ouvre dans une feuille.
 */

// ─────────── Rang de lecture ───────────

internal val HAUTEUR_LIGNE = 60.dp

@Composable
fun RangeeFile(telecommande: Telecommande) {
    val file by telecommande.file.collectAsStateWithLifecycle()
    val aleatoire by EtatLecture.aleatoire.collectAsStateWithLifecycle()
    var feuilleOuverte by remember { mutableStateOf(false) }

    // Les commandes dans l'ordre : aléatoire, répétition, minuterie, file
    // d'attente ; « Continuer avec Ma radio » dessous en fin de liste.
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Row(
            modifier = Modifier.fillMaxWidth().testTag("rangee-file"),
            horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // L'aléatoire n'existe que pour une lecture par liste.
            if (file.parListe) {
                IconToggleButton(
                    checked = aleatoire,
                    onCheckedChange = { telecommande.basculerAleatoire() },
                    modifier = Modifier.testTag("bouton-aleatoire"),
                ) {
                    Icon(
                        painter = painterResource(R.drawable.ic_aleatoire),
                        contentDescription = if (aleatoire) "Aléatoire : oui" else "Aléatoire : non",
                        tint = if (aleatoire) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }

            // La répétition : icône propre au mode « titre ».
            IconToggleButton(
                checked = file.repetition != Repetition.AUCUNE,
                onCheckedChange = { telecommande.basculerRepetition() },
                modifier = Modifier.testTag("bouton-repetition"),
            ) {
                Icon(
                    painter = painterResource(if (file.repetition == Repetition.TITRE) R.drawable.ic_repeter_titre else R.drawable.ic_repeter),
                    contentDescription = file.repetition.libelle,
                    tint = if (file.repetition != Repetition.AUCUNE) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            // La minuterie : un bouton disponible en tout état, qui s'arme d'un menu.
            BoutonMinuterie(telecommande)

            TextButton(
                onClick = { feuilleOuverte = true },
                modifier = Modifier.testTag("bouton-file"),
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_file),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                )
                // The count is added only when the file has entries. For 3 entries the label reads
                // "File d'attente (3)".
                Text("  File d'attente" + (if (file.entrees.isEmpty()) "" else " (${file.entrees.size})"))
            }
        }
        // Proposé quand la liste s'est lue jusqu'au bout.
        if (file.finDeListe) {
            Button(
                onClick = { telecommande.ecouter(MaRadio.STATION) },
                modifier = Modifier.testTag("continuer-ma-radio"),
            ) { Text("Continuer avec Ma radio") }
        }
    }

    // The sheet is only composed while it is open. Closing it drops its remembered state,
    // including pending messages.
    if (feuilleOuverte) FeuilleFile(telecommande) { feuilleOuverte = false }
}

/**
 * Le bouton de minuterie. Un menu pour armer ou annuler ; armée,
 * l'icône passe à la couleur primaire et le temps restant s'affiche à
 * côté.
 */
@Composable
private fun BoutonMinuterie(telecommande: Telecommande) {
    val etat by EtatLecture.minuterie.collectAsStateWithLifecycle()
    var menuOuvert by remember { mutableStateOf(false) }
    // L'heure courante, relue toutes les 20 s tant que la minuterie compte,
    // pour que le temps restant affiché avance.
    var maintenant by remember { mutableStateOf(System.currentTimeMillis()) }
    // The effect is keyed on etat, so any change of timer state restarts it. The loop ends as soon
    // as the timer is no longer counting.
    LaunchedEffect(etat) {
        while (etat is Minuterie.Etat.Dans) {
            maintenant = System.currentTimeMillis()
            // The time is refreshed every 20 s, so the remaining time shown can lag by up to that
            // much.
            delay(20_000)
        }
    }
    // texte is null when no timer is armed. It drives the tint, the side label and the cancel
    // entry.
    val texte = Minuterie.libelle(etat, maintenant)

    Box {
        TextButton(
            onClick = { menuOuvert = true },
            modifier = Modifier.testTag("bouton-minuterie"),
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_minuterie),
                contentDescription = "Minuterie",
                modifier = Modifier.size(20.dp),
                tint = if (texte != null) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Armée, le temps restant s'affiche à côté de l'icône, sans le
            // préfixe « Arrêt ».
            if (texte != null) {
                Text(
                    text = "  " + texte.removePrefix("Arrêt "),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
        DropdownMenu(
            expanded = menuOuvert,
            onDismissRequest = { menuOuvert = false },
        ) {
            Minuterie.MINUTES.forEach { min ->
                DropdownMenuItem(
                    text = { Text("$min min") },
                    onClick = { menuOuvert = false; telecommande.minuterie(min) },
                    modifier = Modifier.testTag("minuterie-$min"),
                )
            }
            // 0 : arrêt à la fin du morceau.
            DropdownMenuItem(
                text = { Text("Fin du morceau") },
                onClick = { menuOuvert = false; telecommande.minuterie(0) },
                modifier = Modifier.testTag("minuterie-fin"),
            )
            // -1 : annule la minuterie armée.
            if (texte != null) {
                DropdownMenuItem(
                    text = { Text("Annuler la minuterie") },
                    onClick = { menuOuvert = false; telecommande.minuterie(-1) },
                    modifier = Modifier.testTag("minuterie-annuler"),
                )
            }
        }
    }
}

/**
 * La file d'attente dans une feuille modale.
 */
@Composable
private fun FeuilleFile(telecommande: Telecommande, fermer: () -> Unit) {
    val file by telecommande.file.collectAsStateWithLifecycle()
    val messages = remember { SnackbarHostState() }
    val portee = rememberCoroutineScope()
    // Skipping the partially expanded state makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = fermer,
        modifier = Modifier.testTag("feuille-file"),
        sheetState = sheetState,
    ) {
        // The fixed height gives the LazyColumn a bounded height inside the sheet. It also gives
        // the SnackbarHost a fixed bottom edge to align to.
        Box(modifier = Modifier.fillMaxWidth().height(480.dp)) {
            Column(modifier = Modifier.fillMaxSize()) {
                Text(
                    "File d'attente" + (if (file.entrees.isEmpty()) "" else " · ${file.entrees.size}"),
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    style = MaterialTheme.typography.titleMedium,
                )
                // An empty file shows a message in place of the list. The wording depends on
                // whether the playlist reached its end.
                if (file.entrees.isEmpty()) {
                    FileVide(telecommande, file, fermer)
                } else {
                    // Le retrait s'annonce avec une action pour l'annuler.
                    ListeFile(telecommande, file.entrees) { e ->
                        val morceau = MaRadio.morceauDe(e.cle)
                        // The track is looked up before the entry is removed, so the undo action
                        // can still put it back after the entry has left the file.
                        telecommande.retirerDeLaFile(e.index)
                        // The coroutine belongs to the sheet's scope. Closing the sheet cancels
                        // it, and the undo offer is lost with it. showSnackbar suspends until the
                        // message is dismissed, so each removal waits behind any message still
                        // showing.
                        portee.launch {
                            val resultat =
                                messages.showSnackbar(
                                    message = "Retiré de la file",
                                    actionLabel = "Annuler",
                                    duration = SnackbarDuration.Short,
                                )
                            // Only the "Annuler" action restores the entry. A timeout or a swipe
                            // away leaves it removed.
                            if (resultat == SnackbarResult.ActionPerformed) {
                                ajouterALaSuiteDe(telecommande, e, morceau)
                            }
                        }
                    }
                }
            }
            SnackbarHost(
                hostState = messages,
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }
    }
}

/** Remet [e] à la place qu'il occupait dans la file, quand son titre est un fichier connu. */
private fun ajouterALaSuiteDe(telecommande: Telecommande, e: EntreeFile, morceau: Long?) {
    if (morceau != null) telecommande.remettreDansLaFile(morceau, e.index)
}

/**
 * Ce que montre la feuille quand la file est vide : fin de liste, avec
 * la suite proposée sur Ma radio, ou rien de prévu pour l'instant.
 */
@Composable
private fun FileVide(telecommande: Telecommande, file: EtatFile, fermer: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (file.finDeListe) {
            // La liste s'est lue jusqu'au bout : Ma radio propose la suite.
            Text("C'était le dernier titre de la liste.", style = MaterialTheme.typography.bodyLarge)
            // The sheet closes once the station is started, so control goes back to the playback
            // row.
            Button(onClick = {
                telecommande.ecouter(MaRadio.STATION)
                fermer()
            }) { Text("Continuer avec Ma radio") }
        } else {
            Text("Rien ensuite pour l'instant", style = MaterialTheme.typography.bodyLarge)
            Text(
                "Ma radio prépare la suite. « Lire ensuite » dans le menu ⋮ d'un fichier la met ici.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * La liste des entrées de la file, réarrangeable au glissement.
 */
@Composable
private fun ListeFile(
    telecommande: Telecommande,
    entrees: List<EntreeFile>,
    retirer: (EntreeFile) -> Unit,
) {
    val densite = LocalDensity.current
    // This is the row height in pixels, the unit the drag offset is measured in, so an offset can
    // be turned into a number of rows.
    val hauteurLigne = with(densite) { HAUTEUR_LIGNE.toPx() }
    // Le glissement du doigt : la clé de la ligne glissée puis le décalage
    // cumulé depuis le début du geste.
    val glisse = remember { mutableStateOf<String?>(null) }
    val decalage = remember { mutableFloatStateOf(0f) }
    // The drag callbacks outlive a single composition. Reading the list through this State gives
    // them the current entries instead of the ones captured when the gesture began.
    val rangs = rememberUpdatedState(entrees)
    // Une clé unique par entrée : un même titre présent plusieurs fois
    // reçoit son numéro d'occurrence.
    val cles =
        remember(entrees) {
            // compte.merge returns the running count for the title, so the first occurrence gets
            // "#1", the next "#2", and so on. For titles a, b, a the keys are "a#1", "b#1" and
            // "a#2". If two copies of a title swap places, their keys swap too, because the number
            // follows order rather than identity.
            val compte = HashMap<String, Int>()
            entrees.map { e ->
                val c = e.cle
                "$c#${compte.merge(e.cle, 1) { a, b -> a + b }}"
            }
        }

    LazyColumn(modifier = Modifier.fillMaxSize().testTag("liste-file")) {
        // Items are keyed by cles, not by position, so a row keeps its identity and its remembered
        // state when the list is reordered. cles and entrees come from the same list, so index i
        // lines them up.
        val ligne = FileAttenteItemContent(entrees, cles, retirer, glisse, decalage, telecommande, rangs, hauteurLigne)
        itemsIndexed(entrees, key = { i, _ -> cles[i] }) { i, _ -> ligne(this, i) }
    }
}
