/*
 * Shows a title search over the local library: the top-bar text field sends every change to
 * RechercheTitresViewModel, and its saisie and etat flows come back as Compose state. On first
 * entry, guarded by a saved flag, the starting query is handed to the view model once, and the
 * field takes focus only if the resulting input is blank. While etat.requete is null a hint is
 * shown; otherwise a lazy list renders the local results through sectionTitres, with more pages
 * loaded through voirPlusLocaux. Tapping a result clears focus and navigates to that title's
 * detail destination.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import fr.talraria.acemymusic.coeur.TitreTrouve

/**
 * Écran « Rechercher un titre » — dans ma bibliothèque, sans connexion.
 * La touche Recherche du clavier referme le clavier.
 * Le focus est posé une seule fois à l'ouverture, si la saisie est vide.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EcranRechercheTitres(
    /** Requête de départ transmise au ViewModel. */
    depart: String,
    /** Appelé par le bouton de retour. */
    retour: () -> Unit,
) {
    // viewModel() returns the instance kept by the nearest ViewModelStoreOwner, so the same model,
    // and its query, survive recompositions and configuration changes.
    val modele: RechercheTitresViewModel = viewModel()
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so
    // updates arriving in the background are picked up on return.
    val saisie by modele.saisie.collectAsStateWithLifecycle()
    val etat by modele.etat.collectAsStateWithLifecycle()
    // Remembered so that the requester attached to the text field is the same instance the opening
    // effect asks for focus.
    val focus = remember { FocusRequester() }
    // The focus manager closes the keyboard by clearing focus, both on the Search key and before
    // opening a title.
    val clavier = LocalFocusManager.current
    // Ouvrir UNE fois (et seulement cette première fois).
    var ouvert by rememberSaveable { mutableStateOf(false) }
    // LaunchedEffect(Unit) restarts whenever the screen re-enters composition, for example after a
    // rotation; the saveable flag ouvert keeps the starting query from being handed to the model a
    // second time.
    LaunchedEffect(Unit) {
        if (!ouvert) {
            ouvert = true
            modele.depart(depart)
            // Reads the flow's current value instead of the collected saisie, which is filled by a
            // separate collection and may not yet show what depart just set.
            if (modele.saisie.value.isBlank()) {
                // Saisie précédente conservée => pas de focus imposé.
                // Un échec de requestFocus est ignoré.
                runCatching { focus.requestFocus() }
            }
        }
    }
    // Ouverture d'un titre, mémorisée tant que le gestionnaire de focus ne change pas.
    val ouvrir = remember(clavier) {
        // An anonymous function kept by remember(clavier), so sectionTitres receives the same
        // instance on every recomposition until the focus manager changes.
        fun(t: TitreTrouve) {
            // Focus is cleared first so the keyboard is closed before the detail screen opens.
            clavier.clearFocus()
            // firstOrNull passes null when the title has no file, and the first file when it has
            // several.
            Navigation.ouvrir(
                Destination.ficheTitre(
                    t.artiste, t.titre,
                    t.fichiers.firstOrNull(),
                ),
            )
        }
    }
    // BarreLecture stays in the bottom bar whether the hint or the results are shown.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    OutlinedTextField(
                        value = saisie,
                        onValueChange = modele::saisir,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(end = 8.dp)
                            .focusRequester(focus)
                            .testTag("saisie-recherche-titres"),
                        textStyle = MaterialTheme.typography.bodyLarge,
                        placeholder = { Text("Titre ou artiste") },
                        leadingIcon = {
                            Icon(
                                Icons.Default.Search,
                                contentDescription = null,
                                modifier = Modifier.size(22.dp),
                            )
                        },
                        // Vider la saisie = recommencer.
                        trailingIcon = {
                            if (saisie.isNotEmpty()) {
                                // Clearing goes through saisir, the same method as typing, so the
                                // model handles an empty query the same way as one emptied by
                                // hand.
                                IconButton(onClick = { modele.saisir("") }) {
                                    Icon(Icons.Default.Close, contentDescription = "Effacer la recherche")
                                }
                            }
                        },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(onSearch = { clavier.clearFocus() }),
                        singleLine = true,
                        shape = RoundedCornerShape(24.dp),
                    )
                },
                navigationIcon = {
                    IconButton(onClick = retour) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour")
                    }
                },
            )
        },
        bottomBar = { BarreLecture() },
    ) { marges ->
        Box(
            modifier = Modifier
                .padding(marges)
                .fillMaxSize()
                .testTag("recherche-titres"),
            contentAlignment = Alignment.TopStart,
        ) {
            // A null requete means no search is active, so the hint replaces the results list.
            if (etat.requete == null) {
                Column(
                    modifier = Modifier.padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The two-letter minimum is only stated here; this screen does not check the
                    // length itself.
                    Text(
                        "Cherchez un titre ou un artiste (2 lettres au moins) :",
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Text(
                        "Dans ma bibliothèque, sans connexion.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            } else {
                // Une seule section : les titres locaux.
                val etatListe = rememberLazyListState()
                // The list state is remembered inside this branch, so going back to the hint drops
                // it and the scroll position starts at the top next time.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = etatListe,
                    contentPadding = PaddingValues(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Passes the local group, its results and page count, the callback that loads
                    // the next page, and the open action defined above.
                    sectionTitres(
                        GroupeTitres.LOCAUX,
                        etat.locaux,
                        etat.pagesLocaux,
                        modele::voirPlusLocaux,
                        ouvrir,
                    )
                }
            }
        }
    }
}
