/*
 * Shows the playlists received from elsewhere: the screen reads every stored playlist from the
 * repository as lifecycle-aware state, looks for the one whose computed key equals cle, and shows
 * either that playlist's detail or a card grid of all of them. Tapping a card asks Navigation to
 * open Destination.playlists with that card's key, so which view appears is decided from the key
 * alone each time the screen is composed. The detail view offers one button that plays the
 * playlist's files in order, then lists every title and flags those with no local file.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.coeur.PlaylistRecue
import fr.talraria.acemymusic.donnees.DepotPlaylistsRecues

/** Fond des cartes de playlist reçue. */
private val AccentCarte = Color(0xFFFFF8E1)
/** Liseré doré des cartes. */
private val AccentOr = Color(0xFFD4A017)
/** Or atténué des textes secondaires. */
private val AccentOrDoux = Color(0xFF8D6E00)

/**
 * Playlists reçues : la liste des playlists, ou le détail de celle désignée par [cle]
 * (la liste si aucune ne correspond).
 */
@Composable
fun EcranPlaylistsRecues(cle: String, retour: () -> Unit) {
    val contexte = LocalContext.current
    val depot = DepotPlaylistsRecues.de(contexte)
    // Recomposes whenever the repository's toutes list changes, and collection pauses while the
    // lifecycle is below STARTED.
    val toutes by depot.toutes.collectAsStateWithLifecycle()
    // An empty, unknown or stale key gives null, so the list is shown instead. For example, if the
    // open playlist disappears from the repository, the next emission switches this screen back to
    // the list. If two playlists share a key, the first one wins.
    val playlist = toutes.firstOrNull { PlaylistRecue.cle(it) == cle }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    val p = playlist
                    if (p == null) {
                        // Same null test as the body below, so the bar title and the content
                        // always describe the same view.
                        Text("Playlists reçues")
                    } else {
                        Text(
                            p.libelle,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                },
                navigationIcon = {
                    IconButton(onClick = retour) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour")
                    }
                },
            )
        },
    ) { marges ->
        Column(Modifier.padding(marges).fillMaxSize()) {
            if (playlist == null) {
                // Gets the whole list, not just the match, because the match is null here.
                ListePlaylists(toutes)
            } else {
                DetailPlaylist(playlist)
            }
        }
    }
}

@Composable
private fun ListePlaylists(playlists: List<PlaylistRecue>) {
    // With nothing stored, a help message replaces the grid entirely.
    if (playlists.isEmpty()) {
        Text(
            "Aucune playlist reçue. Dans acé webRadio, « Ouvrir la playlist » d'une station l'envoie ici.",
            modifier = Modifier.padding(16.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
        return
    }
    // Adaptive columns fit as many cells of at least 240 dp as the width allows, counting the 12
    // dp spacing. A 600 dp screen less 32 dp of padding gives (568 + 12) / (240 + 12), so 2
    // columns.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(minSize = 240.dp),
        modifier = Modifier.testTag("playlists-recues"),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The key must be unique within the list, because Compose rejects duplicate keys in a lazy
        // grid. The key is the same value used for navigation and for the lookup above.
        items(playlists, key = { PlaylistRecue.cle(it) }) { p ->
            Card(
                onClick = { Navigation.ouvrir(Destination.playlists(PlaylistRecue.cle(p))) },
                modifier = Modifier
                    .semantics(
                        mergeDescendants = true,
                    ) { contentDescription = "Playlist ${p.libelle}, ${p.fichiers.size} fichiers" },
                colors = CardDefaults.cardColors(containerColor = AccentCarte),
                border = BorderStroke(1.dp, AccentOr),
                shape = MaterialTheme.shapes.medium,
            ) {
                // The card merges these texts into its own content description, so a screen reader
                // announces one sentence per card.
                Column(Modifier.padding(16.dp)) {
                    Text(
                        p.libelle,
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The count is the number of files, not titles. Titles without a local file
                    // are therefore not counted.
                    Text(
                        "${p.fichiers.size} fichiers",
                        style = MaterialTheme.typography.bodySmall,
                        color = AccentOrDoux,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
            }
        }
    }
}

@Composable
private fun DetailPlaylist(playlist: PlaylistRecue) {
    // The wider 320 dp minimum keeps long "artist — title" lines readable. A single-line title
    // plus the header still work on narrow screens.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(minSize = 320.dp),
        modifier = Modifier.testTag("playlist-recue"),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // En-tête pleine largeur : enchaîner toute la playlist.
        item(span = { GridItemSpan(maxLineSpan) }) {
            Column {
                Button(
                    onClick = {
                        // Enchaîne les fichiers reconnus, dans l'ordre de la playlist.
                        lireFichiersLocaux(playlist.fichiers)
                    },
                    modifier = Modifier.fillMaxWidth().semantics {
                        // Spoken label for the button, with the file count built the same way as
                        // the visible text.
                        contentDescription = "Écouter ${playlist.fichiers.size} fichiers en continu"
                    },
                ) { Text("▶ Écouter les ${playlist.fichiers.size}") }
                // The divider separates the play button from the title cells that follow. Each
                // title then takes one cell, and a title with a null fichier gets a suffix saying
                // it is not in the user's music.
                HorizontalDivider(Modifier.padding(top = 8.dp, bottom = 4.dp))
            }
        }
        // Chaque titre occupe une cellule ; un titre absent du téléphone le dit.
        items(playlist.titres) { titre ->
            Text(
                "${titre.artiste} — ${titre.titre}" + if (titre.fichier == null) " · pas dans votre musique" else "",
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
