/*
 * Builds the "Ma radio" screen: a list of the user's radios with select, rename and create
 * buttons, a card summarising which local tracks the chosen radio keeps, and the liked or played
 * titles missing from the device. When the tracks, likes, chosen config or local index change, the
 * selection is recomputed on Dispatchers.Default. Each new selection, config or history version
 * then triggers a recomputation of the fairness value. The chosen id and the rename flag are held
 * as state objects and handed to EcranMaRadioCarte, so the card can change them too. The second
 * tab swaps the whole grid for the history view.
 */
package fr.talraria.acemymusic.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.coeur.ConfigMaRadio
import fr.talraria.acemymusic.coeur.IndexLocal
import fr.talraria.acemymusic.coeur.Morceau
import fr.talraria.acemymusic.coeur.SourcesMaRadio
import fr.talraria.acemymusic.coeur.TitreAime
import fr.talraria.acemymusic.coeur.TitreDiffuse
import fr.talraria.acemymusic.lecture.CycleMaRadio
import fr.talraria.acemymusic.coeur.Equite
import fr.talraria.acemymusic.coeur.SelectionSources
import fr.talraria.acemymusic.donnees.HistoriqueMaRadio
import fr.talraria.acemymusic.radios
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EcranMaRadio(
    modele: RadiosViewModel,
    telecommande: Telecommande,
    retour: () -> Unit,
    ecouter: () -> Unit,
) {
    // These collections stop while the screen is below the started state, and each new emission
    // recomposes the screen, which restarts the keyed computations further down.
    val radios = LocalContext.current.radios
    val musique = radios.musique
    val morceaux by musique.morceaux.collectAsStateWithLifecycle()
    val aimes by modele.aimes.collectAsStateWithLifecycle()
    val configs by radios.maRadios.liste.collectAsStateWithLifecycle()
    // rememberSaveable : la radio choisie survit à la rotation de l'écran.
    val choisieEtat = rememberSaveable { mutableStateOf("1") }
    var choisie by choisieEtat
    // The saved default "1" only matches if a config with that id exists; otherwise the first
    // config is displayed without changing choisie.
    val config = configs.firstOrNull { it.id == choisie } ?: configs.first()
    // Read once when first composed; afterwards only the permission launcher's result changes it.
    var autorise by remember { mutableStateOf(musique.autorise()) }
    rememberCoroutineScope()
    // A granted permission triggers a rescan, so the index flow re-emits and the selection below
    // restarts with the files now readable.
    val demande = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        autorise = it
        if (it) radios.locaux.rescanner()
    }

    // Only persists the config; the screen picks up the change through the configs flow collected
    // above, not through local state.
    fun maj(c: ConfigMaRadio) {
        radios.maRadios.enregistrer(c)
    }

    val index by radios.locaux.index.collectAsStateWithLifecycle()
    // Any change to one of the four keys cancels the running block and starts a new one, so calcul
    // is null exactly while a fresh result is pending.
    val calcul by produceState<SelectionSources?>(null, morceaux, aimes, config, index) {
        value = null // Signale que le calcul en cours devient périmé.
        value = withContext(Dispatchers.Default) { sources(config, morceaux, aimes, index) }
    }
    // While calcul is null, a placeholder made of empty lists, zeros and the current tracks stands
    // in, so the missing-titles section stays hidden; the card still receives the null calcul to
    // tell the difference.
    val sel = calcul ?: SelectionSources(emptyList(), morceaux, emptyList(), 0, 0, emptyList())
    // La mesure n'est prise qu'une fois un vrai calcul terminé.
    val montre = calcul != null && morceaux.isNotEmpty()
    // The label is only built when montre is true, for example "250 fichiers, 180 retenus".
    MesureOuverture("Mon mix", montre) {
        "${morceaux.size} fichiers, ${calcul?.retenus?.size} retenus"
    }

    val renommerEtat = remember { mutableStateOf(false) }
    var renommer by renommerEtat

    // L'équité se recalcule à chaque nouvelle sélection, radio ou version de l'historique.
    val histoDiff = remember { HistoriqueMaRadio.de(radios) }
    val version by histoDiff.version.collectAsStateWithLifecycle()
    var equite by remember { mutableStateOf<Equite?>(null) }
    // A null calcul clears equite at once. Otherwise the previous value stays visible until the
    // new computation returns.
    LaunchedEffect(calcul, config, version) {
        equite = calcul?.let {
            withContext(Dispatchers.Default) { CycleMaRadio.equite(radios, config, it) }
        }
    }

    // Index 0 shows the programme grid and 1 the history; saved so the tab survives rotation.
    var onglet by rememberSaveable { mutableStateOf(0) }

    Scaffold(
        topBar = {
            Column {
                TopAppBar(title = { Text("Ma radio") }, navigationIcon = { RetourIcone(retour) }, actions = {})
                PrimaryTabRow(selectedTabIndex = onglet) {
                    Tab(
                        selected = onglet == 0,
                        onClick = { onglet = 0 },
                        text = { Text("Programme") },
                        modifier = Modifier.semantics { contentDescription = "Programme de ${config.nom}" },
                    )
                    Tab(
                        selected = onglet == 1,
                        onClick = { onglet = 1 },
                        text = { Text("Historique") },
                        modifier = Modifier.semantics { contentDescription = "Historique Ma radio" },
                    )
                }
            }
        },
    ) { marges ->
        if (onglet == 1) {
            // Onglet de l'historique Ma radio.
            Column(Modifier.padding(marges)) { HistoriqueMaRadioUi() }
            // Leaves the Scaffold content early so none of the grid below is composed on the
            // history tab.
            return@Scaffold
        }
        // Each column is at least 360dp: an 800dp-wide grid minus 32dp of content padding leaves
        // 768dp, which fits two columns plus the 16dp gap, but not three.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(360.dp),
            modifier = Modifier
                .padding(marges)
                .fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Spans every column so the radio list stays a full-width header above the cards.
            item(span = { GridItemSpan(maxLineSpan) }) {
                Column {
                    Text("Votre radio")
                    configs.forEach { r ->
                        Row(
                            Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // The toggle value is ignored and a tap always selects r, so the boxes
                            // behave as a single choice among radios.
                            CaseACocher(r.nom, r.id == config.id) { choisie = r.id }
                            // Selecting the radio first makes config point to it, so the dialog
                            // below edits the radio whose button was tapped.
                            OutlinedButton(onClick = { choisie = r.id; renommer = true }) { Text("Renommer") }
                        }
                    }
                    // ajouter returns the new radio's id or null; on null the current choice is
                    // kept.
                    OutlinedButton(onClick = { radios.maRadios.ajouter()?.let { choisie = it } }) { Text("Créer une radio") }
                }
            }
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Selon vos préférences et ce qui est effectivement sur votre appareil, ce mix est en pratique identique à :")
                    // La carte du mix : ses actions, son bilan, et « Écouter » qui propose l'humeur. La
                    // sélection garde l'id d'une radio supprimée, et le repli ci-dessus montre la première.
                    EcranMaRadioCarte(
                        config, sel, calcul, morceaux, equite, autorise, demande, musique, telecommande, radios,
                        choisieEtat, renommerEtat, ecouter,
                    )
                    // Refreshes the local index flow, which restarts the selection and then the
                    // fairness value.
                    OutlinedButton(onClick = { radios.locaux.rescanner() }) { Text("Rescanner") }
                }
            }
            item {
                Text("Les réglages de « ${config.nom} » s'affichent dans Les options.")
            }
            // Titres aimés ou diffusés absents de l'appareil, les diffusés plafonnés à 100.
            if (autorise && (sel.aimesManquants.isNotEmpty() || sel.diffusesManquants.isNotEmpty())) {
                // A full-width heading before the missing titles.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Text("Manquants sur ${config.nom}")
                }
                // Each key joins artist, title and status, so a title both liked and played gives
                // two distinct rows; at most 100 played titles are listed.
                items(
                    (sel.aimesManquants.map { Triple(it.artiste, it.titre, "titre aimé") } +
                        sel.diffusesManquants.take(100).map {
                            // A title played 3 times is shown as "diffusé 3 fois", and that count
                            // is part of its key.
                            Triple(it.artiste, it.titre, "diffusé ${it.fois} fois")
                        }),
                    key = { "${it.first}|${it.second}|${it.third}" },
                ) { (artiste, titre, etat) -> Text("$artiste — $titre · $etat") }
            }
        }
    }
    // Drawn after the Scaffold so the dialog sits above the screen; it always edits the currently
    // displayed config.
    if (renommer) {
        // Keyed on the radio id, so switching radios reseeds the field with that radio's name
        // instead of keeping a previous draft.
        var nom by remember(config.id) { mutableStateOf(config.nom) }
        // OK saves the trimmed name and stays disabled for blank input; with typing capped at 40
        // characters, "  Jazz  " is saved as "Jazz".
        AlertDialog(
            onDismissRequest = { renommer = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        maj(config.copy(nom = nom.trim()))
                        renommer = false
                    },
                    enabled = nom.isNotBlank(),
                ) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { renommer = false }) { Text("Annuler") } },
            title = { Text("Renommer") },
            text = { OutlinedTextField(value = nom, onValueChange = { nom = it.take(40) }, singleLine = true) },
        )
    }
}

/**
 * The whole row is the toggle target with a checkbox role, and the Checkbox gets a null callback
 * so taps reach the row alone; action receives the opposite of selection.
 */
@Composable
internal fun CaseACocher(label: String, selection: Boolean, action: (Boolean) -> Unit) =
    Row(
        Modifier
            .toggleable(selection, role = Role.Checkbox, onValueChange = action)
            .padding(end = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) { Checkbox(checked = selection, onCheckedChange = null, modifier = Modifier.padding(12.dp)); Text(label) }

/** Les sources du mix [cfg] sur ce téléphone ; sans index gardé, il est bâti depuis les morceaux. */
private fun sources(
    cfg: ConfigMaRadio,
    morceaux: List<Morceau>,
    aimes: List<TitreAime>,
    index: Map<String, Long>,
): SelectionSources =
    SourcesMaRadio.selection(cfg, morceaux, aimes, emptyList<TitreDiffuse>(), index.ifEmpty { IndexLocal.construire(morceaux) })
