/*
 * Screen for picking a theme from the local library, optionally narrowing it by decade, and
 * starting playback of the matching titles. The library's records and known tags are collected as
 * state. Any change to them reruns two background effects: one rebuilds the theme proposals, and
 * the other reloads the titles of the current theme. The chosen theme code and the chosen decades
 * survive recreation. The proposals, the titles and the count of titles without a genre are
 * recomputed. Each stage shows a progress bar while its value is still null.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.radios
import fr.talraria.acemymusic.coeur.EcouteParTheme
import fr.talraria.acemymusic.coeur.FicheBiblio
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Écouter un thème (optionnellement filtré par décennie).
 *  • Thème choisi dans la liste des propositions ;
 *  • filtre « décennie » ;
 *  • un bouton « Écouter ce thème » lance `aJouer` avec l'origine. */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun EcranThemes(retour: () -> Unit) {
    val ctx = LocalContext.current
    val radios = ctx.radios
    // Both flows are keys of the effects below, so a new library record or a new tag restarts the
    // proposal and title computations.
    val fiches by radios.locaux.fiches.collectAsStateWithLifecycle()
    val tagsConnus by radios.tagsConnus.tous.collectAsStateWithLifecycle()
    // Null means the proposals are not computed yet and shows a progress bar. An empty list means
    // no theme exists and shows the explanatory message.
    var propositions by remember {
        mutableStateOf<List<Pair<EcouteParTheme.Theme, Int>>?>(null)
    }
    // Written only through the callback passed to calculerPropositions, so it is updated together
    // with the proposals.
    var sansGenre by remember { mutableStateOf(0) }
    // With no saved code, or a code missing from the new proposals, `theme` falls back to the
    // first proposal. That chip then shows as selected even while this stays null.
    var codeTheme by rememberSaveable { mutableStateOf<String?>(null) }
    val theme: EcouteParTheme.Theme? =
        propositions?.let { props ->
            props.firstOrNull { it.first.code == codeTheme }?.first
                ?: props.firstOrNull()?.first
        }
    // Décennies choisies : remises à zéro à chaque changement de thème.
    var choisies by rememberSaveable(codeTheme) { mutableStateOf(emptyList<Int>()) }
    // Titres du thème : dépendent de `theme`, donc recalculés via LaunchedEffect.
    var titresTheme by remember { mutableStateOf<List<FicheBiblio>?>(null) }
    // Restarting on a key change cancels the previous run. The previous proposals are passed in,
    // so the computation gets the list it replaces.
    LaunchedEffect(fiches, tagsConnus) {
        withContext(Dispatchers.Default) {
            propositions = calculerPropositions(radios, propositions) { sansGenre = it }
        }
    }
    // `theme` is a key as well, so changing chip reloads the titles.
    LaunchedEffect(fiches, tagsConnus, theme) {
        if (theme == null) return@LaunchedEffect
        // Clearing first shows the progress bar and keeps the previous theme's titles from being
        // shown or played under the new theme.
        titresTheme = null
        titresTheme = withContext(Dispatchers.Default) { titresDuTheme(radios, theme) }
    }
    // Une décennie négative désigne les titres sans décennie connue.
    val selection: Set<Int?> = choisies.map { if (it < 0) null else it }.toSet()
    // The layout follows the numbered steps: theme chips, then decade chips and the play button,
    // which appear only once the titles of the theme are loaded.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Thèmes") },
                navigationIcon = {
                    IconButton(onClick = retour) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Retour",
                        )
                    }
                },
            )
        },
        bottomBar = { SnackbarHost(remember { SnackbarHostState() }) },
    ) { marges ->
        Column(
            modifier = Modifier
                .padding(marges)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
                .testTag("ecran-themes"),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("1 · Thème", style = MaterialTheme.typography.titleSmall)
            val props = propositions
            // There are three states: still computing, nothing to offer, or chips.
            when {
                props == null -> LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                // `theme` is null only when the proposals are empty, because it falls back to the
                // first one. This check also lets the else branch use `theme` as non-null.
                props.isEmpty() || theme == null -> Text(
                    "Aucun thème encore : le genre vient des tags du fichier et des tags trouvés par l'appli (Corriger les tags, ou après 15 s d'écoute).",
                    style = MaterialTheme.typography.bodyMedium,
                )
                else -> {
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        maxItemsInEachRow = 4,
                    ) {
                        // Each chip shows the count paired with its theme, e.g. "nom (12)".
                        // Tapping it stores only the code, and the code drives `theme` and resets
                        // the decades.
                        props.forEach { (th, n) ->
                            FilterChip(
                                selected = theme.code == th.code,
                                onClick = { codeTheme = th.code },
                                label = { Text("${th.nom} ($n)") },
                            )
                        }
                    }
                    // The plural follows the count: 1 gives "1 titre … n'entre", 3 gives "3 titres
                    // … n'entrent".
                    if (sansGenre > 0) Text(
                        "$sansGenre titre${if (sansGenre > 1) "s" else ""} sans genre connu n'entre${if (sansGenre > 1) "nt" else ""} dans aucun thème : « Corriger les tags », ou l'écoute (après 15 s), le complète.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    val titres = titresTheme
                    when {
                        // The theme chips stay usable while this bar shows the titles being
                        // reloaded.
                        titres == null -> LinearProgressIndicator(
                            modifier = Modifier.fillMaxWidth(),
                        )
                        else -> {
                            Text("2 · Décennies (aucune : toutes)", style = MaterialTheme.typography.titleSmall)
                            FlowRow(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalArrangement = Arrangement.spacedBy(4.dp),
                            ) {
                                // Decades are offered from the loaded titles only. Tapping a chip
                                // swaps the list for the result of `alterner` applied to the
                                // current choice.
                                titres.decennies().forEach { d ->
                                    FilterChip(
                                        selected = d in choisies,
                                        onClick = { choisies = d.alterner(choisies) },
                                        label = { Text(libelleDecennie(d)) },
                                    )
                                }
                            }
                            // Shown only when at least one decade is chosen, since an empty choice
                            // already means every decade.
                            if (choisies.isNotEmpty()) {
                                TextButton(onClick = { choisies = emptyList() }) {
                                    Text("Effacer la sélection")
                                }
                            }
                            // Nombre de titres du thème retenus par le filtre de décennies.
                            val total = titres.count { f ->
                                choisies.isEmpty() || EcouteParTheme.decennie(f) in selection
                            }
                            // The play action passes the same `selection` that `total` was counted
                            // with. That set is empty when no decade is chosen. Playback goes
                            // through lireFichiersLocaux with an origin built from the theme and
                            // the selection, and `lancer = true`.
                            Button(
                                onClick = {
                                    val tracks = EcouteParTheme.aJouer(titres, selection)
                                    lireFichiersLocaux(
                                        tracks,
                                        origine = EcouteParTheme.origine(theme, selection),
                                        lancer = true,
                                    )
                                },
                                enabled = total > 0,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .testTag("ecouter-theme"),
                            ) {
                                // The label repeats `total`, e.g. choosing 1980 and the negative
                                // "no decade" entry counts the titles whose decade is 1980 or
                                // null.
                                Text("Écouter ce thème ($total)")
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Les thèmes proposés pour la bibliothèque, les plus fournis en tête ; [sansGenre] reçoit le
 * nombre de titres sans genre connu. [avant] est la liste que ce calcul remplace.
 */
private fun calculerPropositions(
    radios: RadiosApp,
    avant: List<Pair<EcouteParTheme.Theme, Int>>?,
    sansGenre: (Int) -> Unit,
): List<Pair<EcouteParTheme.Theme, Int>> {
    val fiches = radios.bibliotheque.fiches()
    val infos = radios.bibliotheque.infos(fiches)
    sansGenre(EcouteParTheme.sansGenre(fiches, infos))
    return EcouteParTheme.proposes(fiches, infos)
}

/** Les titres de la bibliothèque qui appartiennent au [theme]. */
private fun titresDuTheme(radios: RadiosApp, theme: EcouteParTheme.Theme): List<FicheBiblio> {
    val fiches = radios.bibliotheque.fiches()
    return EcouteParTheme.titres(theme, fiches, radios.bibliotheque.infos(fiches))
}

/** Les décennies des titres, triées ; -1 désigne les titres sans décennie connue. */
private fun List<FicheBiblio>.decennies(): List<Int> =
    EcouteParTheme.decennies(this).map { it.decennie ?: -1 }

/** Coche ou décoche cette décennie dans [choisies]. */
private fun Int.alterner(choisies: List<Int>): List<Int> =
    if (this in choisies) choisies - this else choisies + this

/** « Années 80 », « Années 2000 », ou « Sans année » pour une décennie négative. */
private fun libelleDecennie(d: Int): String = EcouteParTheme.Decennie(d.takeIf { it >= 0 }, 0).libelle
