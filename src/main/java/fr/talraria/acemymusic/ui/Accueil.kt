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
import fr.talraria.acemymusic.coeur.PlaylistRecue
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

/** Une tuile d'action de l'accueil : ce que [TuileAccueil] affiche, et l'écran qu'elle ouvre. */
private class Tuile(val titre: String, val sousTitre: String, val ecran: Ecran, val repere: String)

/** Les neuf tuiles d'action, dans l'ordre de la grille ; les deux dernières suivent les playlists reçues. */
private val listeTuiles = listOf(
    Tuile("Ma musique", "Bibliothèque, à compléter, ménage", Ecran.BIBLIOTHEQUE, "tuile-ma-musique"),
    Tuile("Aimés", "Vos titres aimés", Ecran.AIMES, "tuile-aimes"),
    Tuile("Ma radio", "Vos mix en continu", Ecran.MA_RADIO, "tuile-ma-radio"),
    Tuile("Thèmes", "Écouter un thème", Ecran.THEMES, "tuile-themes"),
    Tuile("Découvertes", "Des titres à découvrir", Ecran.DECOUVERTES, "tuile-decouvertes"),
    Tuile("Import", "Titres aimés et listes", Ecran.IMPORT, "tuile-import"),
    Tuile("Transfert", "Entre le PC et le téléphone", Ecran.TRANSFERT, "tuile-transfert"),
    Tuile("Rechercher", "Un titre de ma bibliothèque", Ecran.RECHERCHE_TITRES, "tuile-recherche"),
    Tuile("Lecture", "L'écran de lecture", Ecran.LECTURE, "tuile-lecture"),
)

/** Une tuile d'action : tap → ouvre son écran. */
@Composable
private fun TuileAction(t: Tuile) = TuileAccueil(t.titre, t.sousTitre, t.ecran, t.repere)

/** L'en-tête de l'accueil : reprendre le fil de la dernière écoute locale (rien s'il n'y a rien à reprendre). */
@Composable
private fun LeFil() = TuileReprendre(Modifier.fillMaxWidth())

/** Le pied de l'accueil : le mini-lecteur. */
@Composable
private fun CorpsPied() = BarreLecture()

/** La tuile des playlists reçues : la plus récente en sous-titre ; tap → la liste des playlists reçues. */
@Composable
private fun RecuesRecentes(recues: List<PlaylistRecue>) {
    // garder places the latest playlist first, so the head of the list is the most recent one.
    val sousTitre = recues.first().libelle + if (recues.size > 1) " et ${recues.size - 1} autre" +
        (if (recues.size > 2) "s" else "") else ""
    TuileAccueil("Playlists reçues", sousTitre, Ecran.PLAYLISTS, "tuile-playlists")
}
