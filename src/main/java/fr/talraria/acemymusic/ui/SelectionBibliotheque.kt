package fr.talraria.acemymusic.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.SelectAll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardColors
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import fr.talraria.acemymusic.coeur.LibellesLot

/**
 * Branchement de [Selection] au reste de l'écran : le geste long, la barre du
 * mode sélection et le bouton qui l'ouvre.
 */

/**
 * L'hôte de la barre de sélection : les écrans y déposent la leur.
 *
 * `null` hors de tout hôte ; la barre se dessine alors dans la liste.
 */
internal val LocalHoteSelection = compositionLocalOf<HoteSelection?> { null }

/**
 * Le geste long par lequel le mode sélection s'ouvre ; en mode sélection, le
 * clic coche ou décoche au lieu d'agir.
 */
@OptIn(ExperimentalFoundationApi::class)
fun <K> Modifier.selectionnable(
    s: Selection<K>?,
    id: K,
    clic: () -> Unit,
): Modifier =
    if (s == null)
        /**
         * Without a selection there is no long click, only the plain action.
         */
        combinedClickable { clic() }
    else
        combinedClickable(
            onLongClick = { s.basculer(id) },
            onLongClickLabel = if (s.active) "Cocher ou décocher" else "Sélectionner",
        ) {
            // While the mode is active a plain click toggles the item instead of running clic; a
            // long click always toggles.
            if (s.active) s.basculer(id) else clic()
        }

@Composable
fun couleurCochee(cochee: Boolean): CardColors =
    if (cochee)
        /**
         * The first argument is the container color, so checked cards stand out from the default
         * ones.
         */
        CardDefaults.cardColors(MaterialTheme.colorScheme.primaryContainer)
    else
        CardDefaults.cardColors()

/**
 * La barre du mode sélection.
 *
 * Hors de tout [HoteSelection], elle se dessine dans la liste ; sinon elle est
 * confiée à l'hôte, qui l'affiche à sa place.
 */
@Composable
fun <K> BarreSelection(
    s: Selection<K>,
    visibles: List<K>,
    principale: ActionLot?,
    autres: List<ActionLot>,
) {
    // Back leaves selection mode only while it is active; otherwise the press goes to the other
    // handlers.
    BackHandler(enabled = s.active, onBack = s::vider)

    val hote = LocalHoteSelection.current
    // Without a host the bar is drawn inline and the function returns before registering anything
    // with a host.
    if (hote == null) {
        BarreSelectionDansLaListe(s, visibles) {
            principale?.let { BoutonLot(it, principale = true) }
            autres.forEach { BoutonLot(it, principale = false) }
        }
        return
    }
    // On dit à la racine quoi afficher, et on le retire en quittant l'écran.
    SideEffect {
        hote.selection = s
        hote.toutCocher = { s.tout(visibles) }
        hote.principale = principale
        hote.autres = autres
    }
    // Keyed on hote and s, so a new host or a new selection first disposes the old pair.
    DisposableEffect(hote, s) {
        onDispose {
            // Cleared only if the host still points to this selection: another screen may already
            // have registered its own, and an unconditional reset would hide its bar.
            if (hote.selection === s) hote.selection = null
        }
    }
}

/**
 * Un bouton de la barre, principal ou non : le principal est un bouton plein,
 * les autres des boutons texte, en rouge pour les actions destructrices.
 */
@Composable
private fun BoutonLot(lot: ActionLot, principale: Boolean) {
    val modifier = Modifier.testTag(lot.tag)
    if (principale)
        // The main action is a filled button kept to a single line.
        Button(onClick = lot.agir, enabled = lot.actif, modifier = modifier) {
            Text(text = lot.libelle, maxLines = 1)
        }
    else
        TextButton(onClick = lot.agir, enabled = lot.actif, modifier = modifier) {
            Text(
                text = lot.libelle,
                color = if (lot.rouge) couleurSupprimer() else Color.Unspecified,
            )
        }
}

/**
 * Les actions d'une sélection de fichiers : l'action principale, puis
 * « Corriger les tags… » s'il y a au moins un fichier coché, les autres
 * actions et enfin la suppression des fichiers.
 */
fun actionsLotFichiers(
    choix: Selection<Long>,
    coches: Collection<Long>,
    principale: ActionLot,
    autres: List<ActionLot> = emptyList(),
): Pair<ActionLot, List<ActionLot>> {
    // With nothing checked this is null, so the entry is left out rather than shown disabled. The
    // first checked id is where correction starts and titre holds every checked id, in order.
    val aCorriger = coches.firstOrNull()?.let { id ->
        val titre = coches.toList()
        // With 3 checked the label becomes "Corriger les tags (3, à la suite)…"; the ellipsis is
        // removed first so the count sits before it.
        ActionLot(
            libelle = if (titre.size > 1)
                "Corriger les tags…".removeSuffix("…") + " (${titre.size}, à la suite)…"
            else
                "Corriger les tags…",
            tag = "corriger-selection",
            agir = { choix.vider(); Navigation.corriger(id, serie = titre) },
        )
    }
    // Order is correction, then the caller's actions, then deletion last. Deletion is always
    // listed but is disabled when nothing is checked.
    return principale to (
        listOfNotNull(aCorriger) +
            autres +
            ActionLot(
                libelle = LibellesLot.supprimerFichiers(coches.size),
                tag = "supprimer-selection",
                actif = coches.isNotEmpty(),
                rouge = true,
                agir = { SupprimerFichier.demander(coches) },
            )
    )
}

@Composable
fun <K> BarreSelection(
    s: Selection<K>,
    visibles: List<K>,
    actions: Pair<ActionLot, List<ActionLot>>,
) {
    // Lets the result of actionsLotFichiers be passed as it is.
    BarreSelection(s, visibles, actions.first, actions.second)
}

/**
 * La barre posée dans la liste elle-même, quand aucun hôte ne la prend.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun <K> BarreSelectionDansLaListe(
    s: Selection<K>,
    visibles: List<K>,
    actions: @Composable () -> Unit,
) {
    // The inline bar exists only in selection mode.
    if (!s.active) return
    // Counts every id in s.ids, not only those in visibles.
    val n = s.ids.size
    Card(
        modifier = Modifier.fillMaxWidth().testTag("barre-selection"),
        colors = CardDefaults.cardColors(MaterialTheme.colorScheme.secondaryContainer),
    ) {
        FlowRow(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            Text(
                text = n.toString(),
                modifier = Modifier.testTag("nombre-selection"),
            )
            actions()
            TextButton(
                onClick = { s.tout(visibles) },
                modifier = Modifier.testTag("tout-cocher"),
            ) { Text("Tout cocher") }
            TextButton(
                onClick = { s.vider() },
                modifier = Modifier.testTag("quitter-selection"),
            ) { Text("Quitter") }
        }
    }
}

/**
 * La barre du mode sélection, au haut de l'écran, telle que l'hôte l'affiche :
 * le nombre de cochés, l'action principale, « Tout cocher » et un menu pour
 * les autres actions.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun BarreSelectionHaut(hote: HoteSelection) {
    // Nothing is drawn until a screen has registered a selection with the host.
    val selection = hote.selection ?: return
    var menu by remember { mutableStateOf(false) }
    TopAppBar(
        modifier = Modifier.testTag("barre-selection"),
        navigationIcon = {
            IconButton(
                onClick = selection::vider,
                modifier = Modifier.testTag("quitter-selection"),
            ) {
                Icon(Icons.Default.Close, contentDescription = "Quitter la sélection")
            }
        },
        title = {
            Text(
                text = selection.ids.size.toString(),
                modifier = Modifier.testTag("nombre-selection"),
            )
        },
        actions = {
            hote.principale?.let { action ->
                TextButton(
                    onClick = action.agir,
                    enabled = action.actif,
                    modifier = Modifier.testTag(action.tag),
                ) { Text(action.libelle, maxLines = 1) }
            }
            TextButton(
                onClick = hote.toutCocher,
                modifier = Modifier.testTag("tout-cocher"),
            ) { Text("Tout cocher") }
            if (hote.autres.isNotEmpty()) {
                // The Box anchors the menu to the overflow button.
                Box {
                    IconButton(
                        onClick = { menu = true },
                        modifier = Modifier.testTag("menu-selection"),
                    ) { Icon(Icons.Default.MoreVert, contentDescription = "Plus d'actions") }
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        hote.autres.forEach { action ->
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        text = action.libelle,
                                        color = if (action.rouge) couleurSupprimer() else Color.Unspecified,
                                    )
                                },
                                onClick = { menu = false; action.agir() },
                                modifier = Modifier.testTag(action.tag),
                                enabled = action.actif,
                            )
                        }
                    }
                }
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.secondaryContainer,
        ),
    )
}

/**
 * Le bouton qui ouvre le mode sélection.
 */
@Composable
internal fun BoutonSelectionner(hote: HoteSelection) {
    // Hidden while no screen has registered a selection with the host.
    val selection = hote.selection ?: return
    IconButton(
        onClick = { selection.commencer() },
        modifier = Modifier.testTag("bouton-selectionner"),
    ) { Icon(Icons.Default.SelectAll, contentDescription = "Sélectionner") }
}
