/*
 * Builds a discovery screen that draws batches of tracks from a chosen source and category, and
 * plays them inside the app. The chosen source and category survive rotation; genres, tags,
 * results, the loading flag and the error message are plain remembered values. Every fetch goes
 * through tirer (TirageChips.kt). It records the category, raises the loading flag, picks the
 * repository call from source and category, then publishes either the track list or an error. Two
 * start-up effects choose the first draw: with a Dogmazic key, genres load first; without one, the
 * draw uses NOUVEAUTES. A player created once per screen plays the results, and the bottom bar
 * mirrors its state.
 */
package fr.talraria.acemymusic.ui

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
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.coeur.ServiceCle
import fr.talraria.acemymusic.coeur.decouvertes.Dogmazic
import fr.talraria.acemymusic.coeur.decouvertes.SourceDecouverte
import fr.talraria.acemymusic.coeur.decouvertes.TagsDecouvertes
import fr.talraria.acemymusic.coeur.decouvertes.TitreDecouvert
import fr.talraria.acemymusic.donnees.DepotDogmazic
import fr.talraria.acemymusic.donnees.DepotSourcesLibres
import fr.talraria.acemymusic.lecture.LecteurDecouvertes
import fr.talraria.acemymusic.radios
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Écran « Découvertes » : tirages de titres libres (Dogmazic, CC Mixter,
 * Archive.org) par catégorie, écoutés dans l'appli via [LecteurDecouvertes].
 *
 * Les genres Dogmazic ne sont chargés que si la clé `dogmazic` est
 * renseignée ; sans elle, le premier tirage se fait dans les nouveautés.
 */

// Catégories particulières, en plus des genres de l'API.
private const val NOUVEAUTES = "Nouveautés"

/**
 * The only parameter, retour, is wired to the back arrow alone; everything else comes from the
 * context and remembered state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EcranDecouvertes(retour: () -> Unit) {
    val contexte = LocalContext.current
    // The cast in radios throws ClassCastException unless the application object is a
    // RadiosApp.
    val app = contexte.radios
    // Both repositories are built once and kept across recompositions, but unlike source and
    // choisi they are rebuilt after a rotation.
    val depot = remember { DepotDogmazic.de(contexte) }
    val depotLibres = remember { DepotSourcesLibres.de(contexte) }

    // Source des découvertes (Dogmazic par défaut, CC Mixter, Archive.org),
    // mémorisée avec la rotation d'écran.
    val etatSource = rememberSaveable { mutableStateOf(SourceDecouverte.DOGMAZIC) }
    val source by etatSource

    // Starts with TagsDecouvertes.COURANTS so the non-Dogmazic chips can show at once; it is
    // replaced when tagsDe returns.
    val etatTags = remember { mutableStateOf(TagsDecouvertes.COURANTS) }
    var tags by etatTags
    // Catégorie choisie, mémorisée avec la rotation d'écran ; sert à relancer
    // le dernier tirage. Vide tant qu'aucune n'est choisie.
    val etatChoisi = rememberSaveable { mutableStateOf("") }
    val choisi by etatChoisi
    // Tags calculés hors du thread principal.
    LaunchedEffect(Unit) { tags = withContext(Dispatchers.Default) { tagsDe(depot) } }

    // One player per screen instance; the DisposableEffect below calls liberer when the screen
    // leaves composition, so the player must not outlive this composable.
    val lecteur = remember { LecteurDecouvertes(contexte) }
    DisposableEffect(Unit) { onDispose { lecteur.liberer() } }
    // etat.index is read as a position in the batch last passed to jouer, both to highlight a
    // card and to pick the track shown in the bottom bar.
    val etat by lecteur.etat.collectAsStateWithLifecycle()
    // Draws launched here are cancelled when the screen leaves composition, so a pending fetch
    // never writes to a discarded state.
    val portee = rememberCoroutineScope()

    val etatCles = app.clesLocales.saisies.collectAsStateWithLifecycle()
    val clesSaisies by etatCles
    // cle is the key of the genre-loading effect, so entering or removing the Dogmazic key reruns
    // that effect.
    val cle = clesSaisies.contains(ServiceCle.DOGMAZIC)

    // Shown in the error colour at the top of the grid; null hides it.
    val etatMessage = remember { mutableStateOf<String?>(null) }
    var message by etatMessage
    // null means not loaded yet or no key, which is distinct from an empty list returned by the
    // API.
    val etatGenres = remember { mutableStateOf<List<Dogmazic.Genre>?>(null) }
    var genres by etatGenres
    val etatTitres = remember { mutableStateOf(emptyList<TitreDecouvert>()) }
    val titres by etatTitres
    // The batch handed to the player with the last jouer call.
    val etatJoues = remember { mutableStateOf(emptyList<TitreDecouvert>()) }
    var joues by etatJoues
    // Drives the progress bar; set by tirer and by the genre loading, and cleared when each of
    // them finishes.
    val etatCharge = remember { mutableStateOf(false) }
    var charge by etatCharge

    // Lance un tirage pour la catégorie donnée, selon la source choisie : le tirer de
    // TirageChips.kt, que les puces de l'en-tête appellent aussi.
    fun tirer(nom: String) =
        tirer(portee, etatChoisi, etatCharge, depotLibres, depot, etatSource, etatGenres, etatTitres, etatMessage, nom)

    // Avec la clé Dogmazic : charge les genres, puis tire la catégorie
    // choisie ou, à défaut, le premier genre.
    LaunchedEffect(cle) {
        // Reads the current key set collected above, the same state from which cle is derived.
        if (clesSaisies.contains(ServiceCle.DOGMAZIC)) {
            charge = true
            // On success, genresOk runs on Dispatchers.Default before genres is replaced; on
            // Echec, genres keeps its previous value.
            when (val issue = depot.genres()) {
                is DepotDogmazic.Issue.Ok ->
                    genres = withContext(Dispatchers.Default) { genresOk(depot, issue) }
                is DepotDogmazic.Issue.Echec -> message = issue.message
            }
            // After loading, a remembered category wins (for example, one restored after
            // rotation), otherwise the first genre is used. If genres is null or empty and nothing
            // was chosen, no draw happens.
            charge = false
            choisi.ifEmpty { genres?.firstOrNull()?.nom }?.let { tirer(it) }
        }
    }

    // Sans clé Dogmazic : premier tirage dans la catégorie mémorisée ou, à
    // défaut, dans les nouveautés.
    LaunchedEffect(Unit) {
        // Acts only without a key, so at start-up only one of the two effects draws.
        if (!clesSaisies.contains(ServiceCle.DOGMAZIC)) {
            tirer(choisi.ifEmpty { NOUVEAUTES })
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Découvertes · ${source.libelle}") },
                navigationIcon = {
                    IconButton(retour) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour") }
                },
            )
        },
    ) { rembourrage ->
        Column(Modifier.padding(rembourrage).fillMaxSize()) {
            // Sits above the grid and stays visible as long as charge is true.
            if (charge) LinearProgressIndicator(Modifier.fillMaxWidth())

            // Catégories (en pleine largeur) et résultats dans une grille : sur
            // écran large, les cartes se répartissent sur plusieurs colonnes ;
            // la barre de lecture reste ancrée en bas, hors de la grille.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(300.dp),
                modifier = Modifier.weight(1f).testTag("decouvertes"),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The header spans maxLineSpan, so the message and the chip rows stay full width
                // while cards flow into GridCells.Adaptive(300.dp) columns. For example, a 700dp
                // wide grid minus 32dp of padding and with 12dp spacing fits two columns.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    DecouvertesItem(
                        etatMessage, etatSource, etatChoisi, portee, depotLibres, depot,
                        etatTags, etatCharge, etatGenres, etatTitres, etatCles,
                    )
                }

                // Items are keyed by t.id, so ids must be unique within titres, as lazy grid keys
                // require. Each click passes the whole batch with the index, so the player gets
                // both the list and the position.
                itemsIndexed(titres, key = { _, t -> t.id }) { index, decouvert ->
                    CarteDecouverte(
                        decouvert = decouvert,
                        enCours = joues === titres && etat.index == index,
                        clic = { joues = titres; lecteur.jouer(titres, index) },
                    )
                }
            }

            // getOrNull yields null when etat.index falls outside the played batch, which shows
            // the placeholder and hides the controls. toutRetirer stays
            // null until a category is chosen, which hides Relancer.
            BarreDecouvertes(
                decouvert = joues.getOrNull(etat.index),
                etat = etat,
                lecteur = lecteur,
                toutRetirer = choisi.ifEmpty { null }?.let { nom -> { tirer(nom) } },
            )
        }
    }
}

/** Carte d'un titre : au toucher, il s'écoute. */
@Composable
internal fun CarteDecouverte(
    decouvert: TitreDecouvert,
    enCours: Boolean,
    clic: () -> Unit,
) {
    // The card playing at etat.index uses primaryContainer; all other cards use the default
    // colours.
    Card(
        onClick = clic,
        modifier = Modifier.fillMaxWidth(),
        colors = if (enCours) CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.primaryContainer,
        ) else CardDefaults.cardColors(),
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                (if (enCours) "♪ " else "▶ ") + decouvert.titre,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(decouvert.artiste, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // dureeS is read as seconds and shown as m:ss, so 125 gives "2:05"; a null duration is
            // simply left out.
            val duree = decouvert.dureeS?.let { "%d:%02d".format(it / 60, it % 60) }
            // listOfNotNull drops missing parts, so a track with only a licence and 125 seconds
            // shows the licence, then " · 2:05". With all three parts missing, the line is empty.
            val infos = listOfNotNull(decouvert.genres.firstOrNull(), decouvert.licence, duree).joinToString(" · ")
            Text(
                infos,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
            )
        }
    }
}

/** Barre ancrée en bas : le morceau en cours, ses contrôles et le bouton de relance. */
@Composable
private fun BarreDecouvertes(
    decouvert: TitreDecouvert?,
    etat: LecteurDecouvertes.Etat,
    lecteur: LecteurDecouvertes,
    toutRetirer: (() -> Unit)?,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Column(Modifier.weight(1f)) {
            Text(
                decouvert?.titre ?: "Touchez un titre pour l'écouter",
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A player error takes priority over the artist, so failures show in place of the
            // second line.
            Text(
                etat.erreur ?: decouvert?.artiste ?: "",
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Play/pause and next only appear when a track exists at etat.index.
        if (decouvert != null) {
            TextButton({ lecteur.basculer() }) { Text(if (etat.joue) "⏸" else "▶") }
            TextButton({ lecteur.suivant() }) { Text("⏭") }
        }
        if (toutRetirer != null) {
            // Redraws the remembered category in whichever source is currently selected.
            TextButton(toutRetirer) { Text("Relancer") }
        }
    }
}

/** Les tags proposés pour les sources libres, d'après les genres de la bibliothèque. */
private fun tagsDe(depot: DepotDogmazic): List<String> = TagsDecouvertes.proposes(depot.genresBibliotheque())

/** Les genres Dogmazic à proposer : ceux de la bibliothèque d'abord, puis les plus fournis. */
internal fun genresOk(depot: DepotDogmazic, issue: DepotDogmazic.Issue.Ok<List<Dogmazic.Genre>>): List<Dogmazic.Genre> =
    Dogmazic.genresProposes(depot.genresBibliotheque(), issue.valeur)
