package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.coeur.Albums
import fr.talraria.acemymusic.coeur.BlocCredits
import fr.talraria.acemymusic.coeur.CleTitre
import fr.talraria.acemymusic.coeur.EtatBloc
import fr.talraria.acemymusic.coeur.LigneAlbum

/** Rubrique « Albums » : première parution en avant + toutes les parutions MusicBrainz
 * (CC0) groupées par type, puis listées en grille. */
@Composable
fun RubriqueAlbums(infos: DemandeInfos) {
    // The credits block is read first from radios.fiches.gardee, keyed on artist and title, so a
    // new track starts from whatever that call returns; a null result shows the spinner below.
    val radios = getRadios(LocalContext.current)
    var credits by remember(infos.artiste, infos.titre) {
        mutableStateOf(radios.fiches.gardee(infos.artiste, infos.titre)?.credits)
    }
    // The retry counter lives under the same keys, so it goes back to 0 whenever the artist or
    // title changes.
    var essai by remember(infos.artiste, infos.titre) { mutableIntStateOf(0) }

    // The effect restarts on a new artist, a new title or each retry, since essai is one of its
    // keys.
    LaunchedEffect(infos.artiste, infos.titre, essai) {
        // A fetch runs on any retry, or when there is no block yet, its state is not OK, or it has
        // no albums. Example: a kept block with etat OK and albums set, with essai 0, triggers no
        // call. A kept INTROUVABLE block still triggers one.
        if (essai > 0 || credits == null || credits!!.etat != EtatBloc.OK || credits!!.albums == null) {
            // The third argument is true only for retries (essai > 0).
            credits = radios.fiches.credits(infos.artiste, infos.titre, essai > 0)
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
        when (val c = credits) {
            // A null block means the fetch has not returned yet.
            null -> Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                Text("Crédits MusicBrainz…")
            }

            else -> when (c.etat) {
                EtatBloc.INTROUVABLE -> Text("Morceau introuvable sur MusicBrainz.")
                EtatBloc.INDISPONIBLE -> {
                    Text("MusicBrainz non disponible pour l'instant.")
                    // Setting credits to null brings the spinner back at once. The increment
                    // restarts the effect, and essai > 0 then forces the fetch whatever the old
                    // block held.
                    TextButton(onClick = { credits = null; essai++ }) { Text("Réessayer") }
                }

                else -> if (c.albums == null || c.albums.groupes.isEmpty()) {
                    // An OK block with null albums, or with no groups, ends here.
                    Text("Aucune parution connue pour ce titre.")
                } else {
                    ListeAlbums(c, c.albums)
                }
            }
        }
    }
}

@Composable
private fun ListeAlbums(credits: BlocCredits, albums: Albums) {
    // The library's tracks are collected only while the lifecycle is active. biblio is recomputed
    // whenever that list changes.
    val radios = getRadios(LocalContext.current)
    val morceaux by radios.musique.morceaux.collectAsStateWithLifecycle()
    val biblio = remember(morceaux) {
        // biblio maps a normalised album name to the library's own album name. Blank names are
        // dropped, and when two names normalise to the same key, the last one wins.
        morceaux.map { it.album }.filter { it.isNotBlank() }.associateBy { CleTitre.normaliser(it) }
    }
    // The counts are computed once per albums value and passed to every card.
    val comptes = rememberComptesAlbums(albums)

    // With no first release, nothing is highlighted and the grid alone is shown.
    albums.premiere?.let { premier ->
        // Première parution, mise en avant.
        Text("Première parution", style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The first release is matched to the library by the same normalised key as the grid
        // cards.
        LigneAlbumUi(premier, biblio[CleTitre.normaliser(premier.titre)], comptes, enAvant = true)
    }

    Text(
        "Données MusicBrainz (CC0).",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )

    // Regroupement par type, avec un chip par type.
    val groupes = albums.groupes.map { g ->
        g.copy(lignes = g.lignes.filter { it != albums.premiere })
    }.filter { it.lignes.isNotEmpty() }
    // The first release is removed from every group by equality, and groups left empty are
    // dropped. If only the first release existed, no chips and no grid are drawn.
    if (groupes.isEmpty()) return
    // The selected type survives recreation and resets when the recording's mbid changes. It
    // starts on the first remaining group.
    var typeChoisi by rememberSaveable(credits.recording?.mbid) { mutableStateOf(groupes.first().type) }

    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        groupes.forEach { groupe ->
            FilterChip(
                selected = typeChoisi == groupe.type,
                onClick = { typeChoisi = groupe.type },
                label = {
                    Text(buildString {
                        append(groupe.type)
                        // The count is added only for groups of two or more. For example, three
                        // singles give "Single 3", while a lone single reads just "Single".
                        if (groupe.lignes.size > 1) append(" ${groupe.lignes.size}")
                    })
                },
            )
        }
    }
    // If the saved type is no longer among the groups, the first group's lines are shown instead.
    val lignes = groupes.firstOrNull { it.type == typeChoisi }?.lignes ?: groupes.first().lignes
    // Grille simple : des cartes étroites, wrap sur l'écran.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier.fillMaxWidth(),
        maxItemsInEachRow = 2,
    ) {
        // Two cards per row, each at 48% of the width, leave room for the 8 dp spacing.
        lignes.forEach { ligne ->
            LigneAlbumUi(
                ligne = ligne,
                biblio = biblio[CleTitre.normaliser(ligne.titre)],
                comptes = comptes,
                modifier = Modifier.fillMaxWidth(fraction = 0.48f),
            )
        }
    }
}

/** Une parution : cliquable. Possédée en biblio → ouvre l'album dans « Ma musique » ;
 * sinon ouvre la fiche MusicBrainz dans le navigateur. Carte mise en valeur pour la première parution. */
@Composable
private fun LigneAlbumUi(
    ligne: LigneAlbum,
    biblio: String?,
    comptes: ComptesAlbums,
    modifier: Modifier = Modifier.fillMaxWidth(),
    enAvant: Boolean = false,
) {
    val uri = LocalUriHandler.current
    // The click action is rebuilt only when the URI handler, the library match or the release
    // changes.
    val ouvrir = remember(uri, biblio, ligne) {
        {
            if (biblio != null) {
                Informations.demande.value = null
                // The route carries the library's own album name, not the normalised key.
                Navigation.ouvrir(Destination.bibliotheque(OngletMaMusique.BIBLIOTHEQUE, "album:$biblio"))
            } else {
                // A release not in the library opens its release-group page, built from
                // mbidReleaseGroup.
                uri.openUri("https://musicbrainz.org/release-group/${ligne.mbidReleaseGroup}")
            }
        }
    }
    // The same content is shared by both card styles chosen at the end.
    val contenu: @Composable () -> Unit = {
        Row(
            Modifier.padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The cover is cropped to a square of 56 dp on the highlighted card and 40 dp
            // elsewhere.
            AsyncImage(
                model = ligne.url,
                contentDescription = null,
                modifier = Modifier.size(if (enAvant) 56.dp else 40.dp).clip(RoundedCornerShape(4.dp)),
                contentScale = ContentScale.Crop,
            )
            Column(Modifier.weight(1f)) {
                Text(ligne.titre, style = MaterialTheme.typography.bodyMedium, maxLines = 2,
                    overflow = TextOverflow.Ellipsis)
                // Null pieces are dropped and the rest joined with " · ". The type appears only on
                // the highlighted card, because the grid is already filtered by type; a
                // multi-artist Compilation is labelled as such everywhere. Example: a highlighted
                // Album with premiereDate "1998-05-12", 3 editions and derniereDate "2004-01-01"
                // reads "Album · 1998-05-12 · 3 éditions (jusqu'à 2004)".
                val meta = listOfNotNull(
                    if (ligne.plusieursArtistes && ligne.type == "Compilation")
                        "Compilation (plusieurs artistes)"
                    else if (enAvant) ligne.type else null,
                    ligne.premiereDate,
                    if (ligne.editions > 1) {
                        // The end year is omitted when the last date equals the first, and take(4)
                        // keeps only its first four characters.
                        val fin = ligne.derniereDate?.takeIf { it != ligne.premiereDate }
                        "${ligne.editions} éditions" + (fin?.let { " (jusqu'à ${it.take(4)})" } ?: "")
                    } else null,
                    if (!ligne.officielle) "non officielle" else null,
                ).joinToString(" · ")
                Text(meta, style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                LigneCompteAlbum(ligne, comptes)
                // This label matches the click action: the library when biblio is set, MusicBrainz
                // otherwise.
                if (biblio != null) {
                    Text(
                        "Dans ma bibliothèque",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary,
                    )
                } else {
                    Text(
                        "Voir sur MusicBrainz",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
    // The highlighted card uses a filled secondaryContainer Card tagged "album-premiere". The
    // others are outlined and tagged "album", so tests can tell them apart.
    if (enAvant) {
        Card(
            onClick = ouvrir,
            modifier = modifier.testTag("album-premiere"),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.secondaryContainer,
            ),
        ) { contenu() }
    } else {
        OutlinedCard(onClick = ouvrir, modifier = modifier.testTag("album")) { contenu() }
    }
}
