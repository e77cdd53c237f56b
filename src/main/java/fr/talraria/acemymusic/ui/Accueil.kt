package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.donnees.DepotPlaylistsRecues

private val TUILE = 72.dp

/** L'écran d'accueil : un en-tête sur toute la largeur, puis les tuiles d'action en grille adaptative. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Accueil(
    messages: SnackbarHostState,
    grille: LazyGridState,
    ouvrirReglages: () -> Unit,
) = Scaffold(
    topBar = {
        TopAppBar(
            title = { Text("AceMyMusic") },
            actions = {
                IconButton(
                    onClick = ouvrirReglages,
                    modifier = Modifier.testTag("reglages"),
                ) {
                    Icon(Icons.Filled.Settings, contentDescription = "Réglages")
                }
            },
        )
    },
    bottomBar = { CorpsPied() },
    snackbarHost = { SnackbarHost(messages) },
) { marges ->
    Column(
        modifier = Modifier
            .padding(marges)
            .fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        val playlists = DepotPlaylistsRecues.de(LocalContext.current)
        // The collection pauses while the screen is not started; a new list recomposes the grid.
        val recues by playlists.toutes.collectAsStateWithLifecycle()
        // The column count follows the width: on a 400 dp screen, 368 dp remain after padding,
        // which fits two columns of at least 170 dp plus the 12 dp gap.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(minSize = 170.dp),
            state = grille,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("accueil"),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The header spans every column, so it stays a full-width first row whatever number of
            // columns the grid picks.
            item(span = { GridItemSpan(maxLineSpan) }) { LeFil() }
            // listeTuiles must hold at least nine entries; indices 0 to 8 are read directly, and a
            // shorter list throws during composition.
            item { TuileAction(listeTuiles[0]) }
            item { TuileAction(listeTuiles[1]) }
            item { TuileAction(listeTuiles[2]) }
            item { TuileAction(listeTuiles[3]) }
            item { TuileAction(listeTuiles[4]) }
            item { TuileAction(listeTuiles[5]) }
            item { TuileAction(listeTuiles[6]) }
            // Les playlists reçues n'ont une tuile que s'il y en a.
            if (recues.isNotEmpty()) item { RecuesRecentes(recues) }
            // These last two tiles always come after the received playlists tile, and move up one
            // cell when it is absent.
            item { TuileAction(listeTuiles[7]) }
            item { TuileAction(listeTuiles[8]) }
        }
    }
}
