/*
 * Shows the user's liked tracks on two tabs. The "Titres" tab filters the list with a search box,
 * counts how many tracks have a known local file, plays them, exports the filtered list as a CSV
 * through the share sheet or an email app, and opens a dialog that attaches a YouTube link to a
 * track. The "Playlist" tab lists the same tracks, optionally shuffled, and opens YouTube Music
 * playlist links built from the attached ids. Both tabs draw their rows with LigneAime. The list
 * comes from the view model's aimes flow, and changes go back through the view model or the
 * radios' aimes store.
 */
package fr.talraria.acemymusic.ui

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.coeur.ExportAimes
import fr.talraria.acemymusic.coeur.IndexLocal
import fr.talraria.acemymusic.coeur.MesTitresAimes
import fr.talraria.acemymusic.coeur.Recherche
import fr.talraria.acemymusic.coeur.TitreAime
import fr.talraria.acemymusic.coeur.YouTubeMusic
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.random.Random

/**
 * One shared formatter for the liked-at time: day, French abbreviated month, year and 24-hour
 * time. DateTimeFormatter is immutable, so a single top-level instance serves every row.
 */
private val DATE_AIME: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm", Locale.FRANCE)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EcranAimes(
    modele: RadiosViewModel,
    messages: SnackbarHostState,
    telecommande: Telecommande,
    retour: () -> Unit,
) {
    // Collected with the lifecycle, so the list stops updating while the screen is not at least
    // started. The title count uses this full list, not the filtered one.
    val tous by modele.aimes.collectAsStateWithLifecycle()
    // Saved across configuration changes and process recreation; 0 is the "Titres" tab and any
    // other value shows the playlist.
    var onglet by rememberSaveable { mutableIntStateOf(0) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Titres aimés (${tous.size})") },
                navigationIcon = {
                    IconButton(onClick = retour) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour")
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(messages) },
        content = { marges: PaddingValues ->
            Column(Modifier.padding(marges).fillMaxSize()) {
                PrimaryTabRow(selectedTabIndex = onglet) {
                    Tab(selected = onglet == 0, onClick = { onglet = 0 }, text = { Text("Titres") })
                    Tab(selected = onglet == 1, onClick = { onglet = 1 }, text = { Text("Playlist") })
                }
                when (onglet) {
                    0 -> OngletTitres(modele, tous)
                    else -> OngletPlaylist(modele, tous)
                }
            }
        },
    )
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun OngletTitres(modele: RadiosViewModel, tous: List<TitreAime>) {
    var recherche by rememberSaveable { mutableStateOf("") }
    var aLier by remember { mutableStateOf<TitreAime?>(null) }
    // Un titre est gardé si chaque mot de la recherche apparaît dans artiste, titre ou station.
    val titres = remember(tous, recherche) {
        val mots = Recherche.normaliser(recherche).split(*charArrayOf()).filter { mot -> mot.isNotEmpty() }
        tous.filter { t ->
            val texte = Recherche.normaliser("${t.artiste} ${t.titre} ${t.stationNom}")
            mots.all { mot -> texte.contains(mot) }
        }
    }
    val contexte = LocalContext.current

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        FlowRow(
            Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OutlinedTextField(
                value = recherche,
                onValueChange = { recherche = it },
                placeholder = { Text("Rechercher") },
                leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                shape = RoundedCornerShape(24.dp),
                singleLine = true,
            )
            // Both export buttons send the filtered list, not every liked track, and are disabled
            // when the filter leaves nothing to send.
            Button(
                onClick = { exporter(contexte, titres, true) { modele.message(it) } },
                enabled = titres.isNotEmpty(),
            ) { Text("Envoyer par e-mail") }
            OutlinedButton(
                onClick = { exporter(contexte, titres, false) { modele.message(it) } },
                enabled = titres.isNotEmpty(),
            ) { Text("Partager") }
            // The local-file index is collected here so the count below refreshes when files are
            // found or removed.
            val index by contexte.getRadios().locaux.index.collectAsStateWithLifecycle()
            // Nombre de titres aimés dont un fichier local est connu.
            val presents = remember(index, tous) {
                // Counts over the full list rather than the filtered one. The "À obtenir" label is
                // the remainder: with 40 liked and 25 present it reads 15.
                tous.count { t -> IndexLocal.fichier(index, t.artiste, t.titre) != null }
            }
            MesureOuverture("Titres aimés", index.isNotEmpty()) {
                "$presents présents sur ${tous.size}"
            }
            // Disabled when no liked track has a local file, since there would be nothing to play.
            Button(
                onClick = { LectureLocale.toutJouer() },
                modifier = Modifier.testTag("tout-jouer"),
                enabled = presents > 0,
            ) { Text("Tout jouer ($presents)") }
            BoutonTrouverFichiers()
            OutlinedButton(
                onClick = { Navigation.ouvrir(Destination.bibliotheque(OngletMaMusique.A_COMPLETER, "a-obtenir")) },
                modifier = Modifier.testTag("vers-a-telecharger"),
            ) { Text("À obtenir (${tous.size - presents})") }
        }
        Text(
            "Gardés sur ce téléphone seulement. Touchez ♥ sur le titre en cours ou dans l'historique d'une station pour en ajouter.",
            Modifier.padding(vertical = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // Two empty cases: nothing liked at all, or a query that matches none of the liked tracks.
        if (titres.isEmpty()) {
            Text(
                if (tous.isEmpty()) "Aucun titre aimé pour l'instant." else "Aucun titre ne correspond.",
                Modifier.padding(top = 16.dp),
            )
        } else LazyVerticalGrid(
            columns = GridCells.Adaptive(360.dp),
            contentPadding = PaddingValues(bottom = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The stable key keeps row state with the right track when the list is filtered or
            // reordered. Compose lazy grids require these keys to be distinct, so cle must be
            // unique within the list.
            items(titres, key = { titre -> titre.cle }) { titre ->
                LigneAime(
                    t = titre,
                    aLire = {
                        IndexLocal.fichier(contexte.getRadios().locaux.index.value, titre.artiste, titre.titre)?.let { f ->
                            LectureLocale.ouvrirLecture = true
                            // Reads the index's current value at tap time rather than the
                            // collected state. When the track has no local file the lookup gives
                            // null and the tap does nothing.
                            LectureLocale.demande.value = MesTitresAimes.idDepuis(f)
                        }
                    },
                    aLier = { aLier = titre },
                )
            }
        }
    }
    // The dialog sits outside the column and appears while a track is selected. Cancelling or
    // validating resets the selection to null, which closes it. Validating first stores the id
    // through the view model.
    aLier?.let { t ->
        DialogueLien(
            t = t,
            fermer = { aLier = null },
            valider = { id ->
                modele.lierYouTube(t.cle, id)
                aLier = null
            },
        )
    }
}

@Composable
private fun OngletPlaylist(modele: RadiosViewModel, tous: List<TitreAime>) {
    val contexte = LocalContext.current
    var aleatoire by rememberSaveable { mutableStateOf(false) }
    // The seed makes the shuffle deterministic: recompositions and restores keep the same order,
    // and "Remélanger" bumps the seed to get a new one.
    var graine by rememberSaveable { mutableIntStateOf(0) }
    val ordre = remember(tous, aleatoire, graine) {
        // Without shuffling, the list keeps the order the view model gives.
        if (aleatoire) tous.shuffled(Random(graine)) else tous
    }
    // Only tracks with an attached YouTube id go into the playlists, in the displayed order, so
    // shuffling also reorders the playlist links.
    val ids = ordre.mapNotNull { t -> t.youtube }
    val liens = YouTubeMusic.liensListe(ids)
    LazyVerticalGrid(
        columns = GridCells.Adaptive(360.dp),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The header spans every column of the adaptive grid, so it stays full width whatever the
        // column count.
        item(span = { GridItemSpan(maxLineSpan) }) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Compares linked tracks with all liked tracks, so the user can see how many are
                // missing from the playlists.
                Text("${ids.size} titres liés sur ${tous.size}")
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Switch(checked = aleatoire, onCheckedChange = { aleatoire = it })
                    Text("Aléatoire", Modifier.padding(start = 8.dp))
                    TextButton(onClick = { graine++ }, enabled = aleatoire) { Text("Remélanger") }
                }
                // One button per link returned by liensListe, numbered from 1. When no track is
                // linked, no button is drawn unless that call returns a link for an empty list.
                liens.forEachIndexed { i, lien ->
                    Button(onClick = { contexte.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(lien))) }) {
                        Text("Ouvrir la playlist ${i + 1}")
                    }
                }
            }
        }
        // Playlist rows pass empty actions, so tapping a row or its link button here does nothing.
        items(ordre, key = { t -> t.cle }) { t ->
            LigneAime(t, aLire = {}, aLier = {})
        }
    }
}

/** Une ligne de titre aimé, suivie du lien YouTube à modifier. */
@Composable
private fun LigneAime(t: TitreAime, aLire: () -> Unit, aLier: () -> Unit) {
    // Taken from the context so the proposed-track button below can write to the aimes store
    // directly.
    val radios = LocalContext.current.getRadios()
    Column(Modifier.padding(vertical = 4.dp)) {
        // The liked-at value is epoch seconds, shown in the device's time zone. Empty artist or
        // station strings are dropped from the details.
        val details = listOf(t.artiste, t.stationNom, DATE_AIME.format(Instant.ofEpochSecond(t.le).atZone(ZoneId.systemDefault()))).filter { texte -> texte.isNotEmpty() }
        CarteTitre(
            artiste = t.artiste,
            titre = t.titre,
            pochette = t.jaquette,
            sousTitre = details.joinToString(""),
            favori = true,
            surAction = aLire,
        )
        Column(Modifier.padding(start = 16.dp, end = 8.dp)) {
            // Ouvre le morceau, sur le lien gardé s'il y en a un.
            LiensTitre(t.artiste, t.titre, t.youtube)
            // The label depends on the link state: an automatically found id, an id the user set,
            // or no id yet.
            TextButton(onClick = aLier) {
                Text(
                    when {
                        t.youtube != null && t.youtubeAuto -> "✓ Piste trouvée automatiquement — modifier"
                        t.youtube != null -> "✓ Lien exact du morceau — modifier"
                        else -> "Coller le lien exact du morceau"
                    }
                )
            }
            // The button appears only when a proposed track exists. It links that proposal under
            // the track's key without going through the view model.
            t.pisteProposee?.let { proposee ->
                TextButton(onClick = { radios.aimes.lier(t.cle, proposee) }) {
                    Text("Utiliser la piste proposée")
                }
            }
        }
    }
}

@Composable
fun DialogueLien(t: TitreAime, fermer: () -> Unit, valider: (String?) -> Unit) {
    // Prefills the field with the watch URL of the current id, or an empty string when the track
    // has none. Not keyed on the track, so the text lives only as long as this dialog stays open.
    var lien by remember { mutableStateOf(t.youtube?.let { id -> YouTubeMusic.urlWatch(id) }.orEmpty()) }
    // Parsed again on every edit, so the button state and the hint below follow the text as it is
    // typed.
    val id = YouTubeMusic.analyserLien(lien)
    AlertDialog(
        onDismissRequest = fermer,
        confirmButton = {
            TextButton(
                onClick = { valider(id) },
                enabled = lien.isBlank() || id != null,
            ) { Text("Valider") }
        },
        dismissButton = { TextButton(onClick = fermer) { Text("Annuler") } },
        title = { Text("Lien YouTube") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "${t.artiste}${t.titre}".trimStart(*charArrayOf()),
                    style = MaterialTheme.typography.bodyMedium,
                )
                OutlinedTextField(
                    value = lien,
                    onValueChange = { nouveau -> lien = nouveau.take(500) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Lien du morceau") },
                    singleLine = true,
                )
                Text(
                    when {
                        // The hint either echoes the normalised watch URL of a recognised id or
                        // explains which link forms are accepted. It uses the error colour only
                        // for unrecognised text.
                        lien.isBlank() -> "Vide : la recherche sera utilisée."
                        id != null -> YouTubeMusic.urlWatch(id)
                        else -> "Adresse refusée : seuls les liens de morceau (watch?v=…, youtu.be/…) sont acceptés."
                    },
                    color = if (lien.isBlank() || id != null) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
    )
}

/** Exporte les titres en CSV et ouvre le partage, ou l'envoi par e-mail. */
private fun exporter(contexte: Context, tous: List<TitreAime>, courriel: Boolean, message: (String) -> Unit) {
    // The CSV goes into a "partage" subfolder of the app cache under a fixed name, so each export
    // overwrites the previous file.
    val dossier = File(contexte.cacheDir, "partage").apply { mkdirs() }
    val fichier = File(dossier, "titres-aimes.csv")
    fichier.writeText(ExportAimes.csv(tous))
    // The authority is the package name plus ".fichiers" and must match the FileProvider declared
    // for the app, or getUriForFile throws.
    val adresse = FileProvider.getUriForFile(contexte, "${contexte.packageName}.fichiers", fichier)
    val envoi = Intent(Intent.ACTION_SEND).apply {
        type = "text/csv"
        putExtra(Intent.EXTRA_SUBJECT, "Mes titres aimés — acé webradio")
        putExtra(Intent.EXTRA_TEXT, ExportAimes.texte(tous))
        putExtra(Intent.EXTRA_STREAM, adresse)
        // The ClipData and the read-grant flag let the receiving app open the content URI. The
        // chooser intent also carries the flag so the grant passes through it.
        clipData = ClipData.newRawUri("titres-aimes.csv", adresse)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // For email, the ACTION_SENDTO "mailto:" selector limits the targets to email apps while
        // the attachment stays on the ACTION_SEND intent.
        if (courriel) selector = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
    }
    try {
        contexte.startActivity(Intent.createChooser(envoi, if (courriel) "Envoyer par e-mail" else "Partager").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    } catch (e: ActivityNotFoundException) {
        // When no app can take the intent, the failure is reported through the callback as a
        // message instead of crashing.
        message(if (courriel) "Aucune application de messagerie." else "Aucune application pour partager.")
    }
}
