/*
 * Builds the "Ma musique" screen, a scaffold with a top bar, a bottom strip with the playback
 * error and mini player, and a body that shows one tab at a time, plus a side rail on wide
 * screens. The selected tab is kept as an enum ordinal in saveable state, and that state is keyed
 * on the destination's param, so a new redirection restarts it from the redirected tab. One
 * HoteSelection and one HoteRail are remembered for the whole screen and handed down through
 * composition locals. Every tab change from the rail or the overflow menu goes through `choisir`,
 * which clears both before moving the index.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import fr.talraria.acemymusic.coeur.ParcoursMaMusique
import fr.talraria.acemymusic.coeur.menage.TypeMenage
import fr.talraria.acemymusic.lecture.EtatLecture

/**
 * L'écran Ma musique : les onglets et, sur large écran, le rail d'onglets à
 * gauche du contenu. L'onglet courant survit à la rotation
 * (`rememberSaveable`). Les redirections viennent de [ParcoursMaMusique], la
 * modale des dossiers de [DialogueDossiers].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EcranMaMusique(
    d: Destination,
    retour: () -> Unit,
) {
    // The same view model instance is passed to the library and to-complete tabs, and its
    // `manquants` count feeds the rail badge.
    val model: MaMusiqueViewModel = viewModel()
    val manquants by model.manquants.collectAsStateWithLifecycle()

    // L'onglet initial vient de la redirection portée par le param.
    val redirection = ParcoursMaMusique.redirection(d.param)
    // Le param est la clé : une nouvelle redirection réinitialise l'onglet.
    var saveable by rememberSaveable(d.param) {
        mutableIntStateOf(OngletMaMusique.depuis(redirection).ordinal)
    }
    // La partie après `/` désigne l'élément visé dans l'onglet.
    val cible = redirection.substringAfter('/', "")

    // Hôtes de la sélection et des puces du rail.
    val hote = remember { HoteSelection() }
    // These use plain `remember`, not `rememberSaveable`, so a selection or rail chips survive tab
    // switches within the composition but not a configuration change.
    val rail = remember { HoteRail() }
    // This flag is not saveable, so rotating the device closes the folders dialog.
    var dialogueDossiers by remember { mutableStateOf(false) }

    // Changer d'onglet vide la sélection et les puces posées par l'onglet
    // quitté.
    val choisir: (Int) -> Unit = { n ->
        hote.selection?.vider()
        rail.puces = emptyList()
        saveable = n
    }

    // `PalierErreurMm` is in the bottom bar, so the mini player and error banner stay visible
    // whichever tab or layout is shown.
    Scaffold(
        topBar = {
            // En sélection : une barre contextuelle remplace la barre haute.
            if (hote.selection?.active == true) {
                // The `== true` test treats a missing selection (null) the same as an inactive
                // one, showing the normal bar.
                BarreSelectionHaut(hote)
            } else {
                TopAppBar(
                    title = { Text("Ma musique") },
                    navigationIcon = {
                        IconButton(onClick = retour, modifier = Modifier.testTag("bouton-retour")) {
                            Icon(
                                Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = "Retour",
                            )
                        }
                    },
                    actions = {
                        BoutonSelectionner(hote)
                        // Les actions d'onglet sont dans l'overflow.
                        MenuEcranMaMusique(
                            dossiers = { dialogueDossiers = true },
                            menage = { choisir(OngletMaMusique.MENAGE.ordinal) },
                        )
                    },
                )
            }
        },
        bottomBar = { PalierErreurMm() },
    ) { marges ->
        CompositionLocalProvider(LocalHoteSelection provides hote) {
            // `maxWidth` is measured inside the scaffold padding, so the rail threshold compares
            // the width actually available to the body.
            BoxWithConstraints(modifier = Modifier.fillMaxSize().padding(marges)) {
                // Le rail n'apparaît qu'à partir de la largeur RAIL.
                val grand = maxWidth >= RAIL
                Row(modifier = Modifier.fillMaxSize()) {
                    // For example, at 900 dp the 220 dp rail is drawn and the tab gets the
                    // remaining width. Below 840 dp only the tab is shown, and tabs get no rail
                    // host.
                    if (grand) {
                        RailMaMusique(
                            selectionne = saveable,
                            aCompleter = manquants.manquants,
                            puces = rail.puces,
                            choisir = choisir,
                        )
                    }
                    Box(modifier = Modifier.fillMaxSize()) {
                        // Avec le rail, les onglets lui confient leurs puces.
                        CompositionLocalProvider(LocalHoteRail provides if (grand) rail else null) {
                            // Keying on the index discards the leaving tab's remembered state, so
                            // returning to a tab rebuilds it from scratch.
                            key(saveable) {
                                // `cible` comes from the param, not from the current tab, so after
                                // a manual switch the same target is still passed to whichever tab
                                // is shown.
                                when (OngletMaMusique.entries[saveable]) {
                                    OngletMaMusique.BIBLIOTHEQUE -> OngletBibliotheque(model, cible)
                                    OngletMaMusique.A_COMPLETER -> OngletACompleter(model, cible)
                                    // « ranger:<dossier> » ouvre le rangement des noms de ce dossier.
                                    OngletMaMusique.MENAGE ->
                                        if (cible.startsWith(RANGER_DOSSIER)) {
                                            // Whatever follows the `RANGER_DOSSIER` prefix in
                                            // `cible` is passed as the folder, together with the
                                            // names cleanup type.
                                            OngletMenage(TypeMenage.NOMS, cible.removePrefix(RANGER_DOSSIER))
                                        } else {
                                            OngletMenage()
                                        }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // The dialog is composed after the scaffold, so it is drawn over the whole screen, including
    // its bars.
    if (dialogueDossiers) {
        DialogueDossiers(fermer = { dialogueDossiers = false })
    }
}

/**
 * Le pied de Ma musique : l'erreur de la dernière lecture s'il y en a une (effacée d'un appui),
 * puis le mini-lecteur.
 */
@Composable
private fun PalierErreurMm() {
    // `EtatLecture.erreur` is a shared mutable flow, not screen state, so the banner reflects the
    // last error from anywhere that writes it.
    val erreur by EtatLecture.erreur.collectAsStateWithLifecycle()
    Column {
        // When there is no error, only the mini player is laid out in the column.
        erreur?.let { texte ->
            Surface(
                color = MaterialTheme.colorScheme.errorContainer,
                modifier = Modifier.fillMaxWidth().testTag("erreur-lecture"),
            ) {
                Row(
                    modifier = Modifier.padding(start = 16.dp, end = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        texte,
                        modifier = Modifier.weight(1f).padding(vertical = 8.dp),
                        color = MaterialTheme.colorScheme.onErrorContainer,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Writing null to the shared flow hides the banner here and for every other
                    // collector of that flow.
                    TextButton(onClick = { EtatLecture.erreur.value = null }) { Text("OK") }
                }
            }
        }
        // The mini player is always composed, below the banner when there is one.
        BarreLecture()
    }
}

/**
 * Largeur à partir de laquelle le rail d'onglets s'affiche.
 */
private val RAIL = 840.dp

/**
 * Le menu d'overflow `⋮` qui porte les actions d'onglet.
 */
@Composable
private fun MenuEcranMaMusique(
    dossiers: () -> Unit,
    menage: () -> Unit,
) {
    // Open state is local to the menu, and each item closes it before running its action.
    var ouvert by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        IconButton(onClick = { ouvert = true }, modifier = Modifier.testTag("menu-ma-musique")) {
            Icon(
                Icons.Filled.MoreVert,
                contentDescription = "Plus d'actions",
            )
        }
        // Tapping outside or pressing back calls `onDismissRequest`, which only closes the menu.
        DropdownMenu(expanded = ouvert, onDismissRequest = { ouvert = false }) {
            DropdownMenuItem(
                text = { Text("Dossiers suivis") },
                onClick = { ouvert = false; dossiers() },
                modifier = Modifier.testTag("menu-dossiers-suivis"),
            )
            DropdownMenuItem(
                text = { Text("Ménage de la bibliothèque") },
                onClick = { ouvert = false; menage() },
                modifier = Modifier.testTag("menu-menage"),
            )
            // Unlike the other two items, this one navigates directly through `Navigation` instead
            // of calling back into the screen.
            DropdownMenuItem(
                text = { Text("Acquisition musique — transfert de votre bibliothèque") },
                onClick = { ouvert = false; Navigation.ouvrir(Ecran.TRANSFERT) },
                modifier = Modifier.testTag("menu-transfert"),
                leadingIcon = { Icon(Icons.Filled.Download, contentDescription = null) },
            )
        }
    }
}

/**
 * Le rail d'onglets : un élément par onglet, et sous l'onglet courant les
 * puces qu'il a posées.
 */
@Composable
private fun RailMaMusique(
    selectionne: Int,
    aCompleter: Int,
    puces: List<Puce>,
    choisir: (Int) -> Unit,
) {
    // `width(220.dp)` comes first, so `fillMaxSize` can only stretch the height. Vertical
    // scrolling is there for when the tabs plus the current tab's chips are taller than the
    // screen.
    Column(
        modifier =
            Modifier
                .width(220.dp)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(vertical = 8.dp)
                .testTag("rail-ma-musique"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The index `n` equals the entry's ordinal because `entries` is in declaration order,
        // which is what `selectionne` and `choisir` expect.
        OngletMaMusique.entries.forEachIndexed { n, onglet ->
            // Seul l'onglet « à compléter » affiche un compteur.
            val compteur = if (onglet == OngletMaMusique.A_COMPLETER) aCompleter else 0
            NavigationDrawerItem(
                label = { Text(onglet.libelle) },
                selected = n == selectionne,
                onClick = { choisir(n) },
                modifier = Modifier.padding(horizontal = 8.dp)
                    .testTag("onglet-mamusique-${onglet.name.lowercase()}"),
                badge = {
                    if (compteur > 0) {
                        // A count of 150 shows "99+", a count of 7 shows "7", and zero or less
                        // shows no badge.
                        Text(if (compteur > 99) "99+" else "$compteur")
                    }
                },
            )
            // Les puces de l'onglet courant, en retrait et plus compactes sous
            // lui.
            if (n == selectionne) {
                // Chips come from the current tab through `rail.puces`, are drawn only under the
                // selected entry, and show a badge only when `compte` is not null.
                puces.forEach { puce ->
                    NavigationDrawerItem(
                        label = {
                            Text(
                                puce.libelle,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        },
                        selected = puce.choisie,
                        onClick = puce.choisir,
                        modifier =
                            Modifier
                                .padding(start = 24.dp, end = 8.dp)
                                .height(40.dp)
                                .testTag(puce.tag),
                        badge = {
                            puce.compte?.let { compte ->
                                Text("$compte", style = MaterialTheme.typography.labelSmall)
                            }
                        },
                    )
                }
            }
        }
    }
}
