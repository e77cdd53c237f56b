/*
 * Renders a detail screen for one track: a top bar with title and artist, a header with cover,
 * card and actions, then a tab row and the block of the active tab, all in one vertical scroll.
 * The state holder from rememberEtatFicheTitre is shared by the header and every block. Each time
 * the active tab changes, a LaunchedEffect hands that tab to etat.ouvrir. The local file id comes
 * from the caller or from a lookup in the local index, and the FICHIER tab is offered only when
 * one is found. EtatDuBloc turns a Charge result into a spinner, an error with retry, the block
 * content, or a not-found or unavailable message.
 */
package fr.talraria.acemymusic.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.coeur.BlocFiche
import fr.talraria.acemymusic.coeur.ChoixPochette
import fr.talraria.acemymusic.coeur.CleTitre
import fr.talraria.acemymusic.coeur.EtatBloc
import fr.talraria.acemymusic.coeur.IndexLocal
import fr.talraria.acemymusic.coeur.MaRadio
import fr.talraria.acemymusic.coeur.TitreAime

/**
 * Fiche détaillée d'un morceau : une pochette dédiée, les métadonnées exactes
 * du fichier local s'il existe, puis des blocs progressifs (Crédits,
 * Wikipédia...) chargés à l'ouverture de chaque onglet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EcranFicheTitre(
    artiste: String,
    titre: String,
    modele: RadiosViewModel,
    retour: () -> Unit,
    fichier: Long? = null,
) {
    val etat = rememberEtatFicheTitre(artiste, titre)
    val context = LocalContext.current
    // The index is collected as state, so a new index value recomposes the screen and feeds the
    // remember key below.
    val index by getRadios(context).locaux.index.collectAsStateWithLifecycle()
    // Sans fichier imposé, on le cherche dans l'index local.
    val local = fichier ?: remember(artiste, index, titre) {
        // The lookup reruns only when artist, index or title changes, and is skipped entirely when
        // the caller passed a fichier.
        IndexLocal.fichier(index, artiste, titre)
    }
    // Tabs keep the declaration order of BlocFicheTitre and drop only FICHIER when no local file
    // is known; with local null, every other entry stays.
    val onglets = BlocFicheTitre.entries.filter {
        it != BlocFicheTitre.FICHIER || local != null
    }
    // The chosen tab survives configuration changes and is reset to CREDITS when artist or title
    // changes.
    var onglet by rememberSaveable(artiste, titre) { mutableStateOf(BlocFicheTitre.CREDITS) }
    // If the saved tab is no longer offered, for example FICHIER after the local file vanished
    // from the index, the screen falls back to CREDITS; this also keeps indexOf at the tab row
    // from returning -1.
    val ongletActif = onglet.takeIf { it in onglets } ?: BlocFicheTitre.CREDITS
    // The effect restarts on each change of state holder or active tab, so ouvrir is called again
    // when the user comes back to a tab already visited.
    LaunchedEffect(etat, ongletActif) { etat.ouvrir(ongletActif) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column { Text(titre, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(artiste, maxLines = 1, overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.labelMedium) }
                },
                navigationIcon = {
                    IconButton(onClick = retour) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Retour")
                    }
                },
            )
        },
        bottomBar = { BarreLecture() },
    ) { marges ->
        BoxWithConstraints(
            Modifier.padding(marges).fillMaxSize().testTag("fiche-titre"),
        ) {
            // At 720dp or more the header stacks its pieces with a 268dp cover; below that, for
            // example at 600dp, the cover is 96dp and shares a row with the actions.
            val large = maxWidth >= LARGEUR_COLONNE
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                EnTeteFiche(etat, modele, local, large)
                ScrollableTabRow(selectedTabIndex = onglets.indexOf(ongletActif)) {
                    // Tapping a tab only writes onglet; the recomposition recomputes ongletActif,
                    // which relaunches the effect above.
                    onglets.forEach { o ->
                        Tab(
                            selected = o == ongletActif,
                            onClick = { onglet = o },
                            text = { Text(o.libelle) },
                        )
                    }
                }
                // Only the block of the active tab is composed, so other tabs' content is not
                // composed until selected.
                Bloc(ongletActif, etat, modele, local)
            }
        }
    }
}

/**
 * Builds the cover, the track card and the action buttons as three composable lambdas, then places
 * them either stacked in the parent column or as a row of cover and actions above the card,
 * depending on sur2Colonnes. Tapping the cover raises a flag that shows the cover choice dialog,
 * and the cover image reports where it came from through onProvenance.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun EnTeteFiche(
    titre: EtatFicheTitre,
    modele: RadiosViewModel,
    fichier: Long?,
    sur2Colonnes: Boolean,
) {
    val context = LocalContext.current
    val radios = getRadios(context)
    val presse = LocalClipboardManager.current
    val aimes by radios.aimes.liste.collectAsStateWithLifecycle()
    var choisirPochette by remember { mutableStateOf(false) }
    val cle = CleTitre.cleAime(titre.artiste, titre.titre)
    // A track counts as liked when some entry's key equals cleAime of artist and title; the first
    // match is used and null means not liked.
    val aime = aimes.firstOrNull { it.cle == cle }
    // Provenance starts unknown and is reset when artist or title changes, until ImageTitre
    // reports it again.
    var provenance by remember(titre.artiste, titre.titre) {
        mutableStateOf<ChoixPochette.Provenance?>(null)
    }
    val taillePochette = if (sur2Colonnes) 268.dp else 96.dp
    // Defining the pieces as lambdas lets both layouts below reuse them without duplicating their
    // parameters.
    val pochette: @Composable () -> Unit = {
        Column(
            Modifier.width(taillePochette),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            ImageTitre(
                titre.artiste, titre.titre, cle, null, null,
                modifier = Modifier.size(taillePochette)
                    .clip(RoundedCornerShape(10.dp))
                    .clickable(onClickLabel = "Choisir la pochette") { choisirPochette = true }
                    .testTag("pochette-fiche"),
                onProvenance = { provenance = it },
            )
            // The caption appears only for a non-blank label, with its first character uppercased,
            // so "fichier local" shows as "Fichier local".
            provenance?.libelle?.takeIf { it.isNotBlank() }?.let {
                Text(
                    it.replaceFirstChar { c -> c.uppercase() },
                    Modifier.testTag("provenance-pochette"),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
        }
    }
    val carte: @Composable () -> Unit = {
        CarteTitre(
            titre.artiste, titre.titre,
            favori = aime != null,
            infos = DemandeInfos(
                titre.artiste, titre.titre, null, null, fichier = fichier,
            ),
            compact = true,
        )
    }
    val actions: @Composable () -> Unit = {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            EnTeteFicheActions(titre, modele, aime, context, presse)
        }
    }
    // In the wide layout the three pieces are emitted straight into the caller's Column and take
    // its 12dp spacing.
    if (sur2Colonnes) {
        pochette(); carte(); actions()
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically) {
                pochette(); actions()
            }
            carte()
        }
    }
    // The dialog stays open while the flag is set. It is raised by tapping the cover and cleared
    // only by fermer.
    if (choisirPochette) {
        DialogueChoixPochette(titre.artiste, titre.titre, fermer = {
            choisirPochette = false
        })
    }
}
/** Actions de l'en-tête : copier « artiste – titre », l'écouter ailleurs, l'aimer ou ne plus l'aimer. */
@Composable
private fun EnTeteFicheActions(
    titre: EtatFicheTitre,
    modele: RadiosViewModel,
    aime: TitreAime?,
    context: Context,
    presse: ClipboardManager,
) {
    // Copies artist and title joined by an en dash, for example "Artiste – Titre".
    OutlinedButton(onClick = { presse.setText(AnnotatedString("${titre.artiste} – ${titre.titre}")) }) {
        Text("Copier")
    }
    // Only the first listening service returned is offered; with an empty list no button is shown.
    servicesEcoute(context).firstOrNull()?.let { s ->
        OutlinedButton(onClick = { ouvrirServiceEcoute(context, s, titre.artiste, titre.titre) }) {
            Text("Écouter sur ${s.libelle}", maxLines = 1)
        }
    }
    // The heart removes the liked entry by its key when liked, otherwise toggles it on with
    // MaRadio.STATION and a null last argument.
    IconButton(onClick = {
        if (aime != null) modele.retirerAime(aime.cle)
        else modele.basculerAime(titre.artiste, titre.titre, MaRadio.STATION, null)
    }) { IconeAime(aime != null) }
}

/**
 * Maps each tab to its content; the when is exhaustive over BlocFicheTitre, so a new entry must be
 * handled here. The last three tabs reuse Rubrique with a DemandeInfos carrying the local file id.
 */
@Composable
private fun Bloc(
    onglet: BlocFicheTitre,
    etat: EtatFicheTitre,
    modele: RadiosViewModel,
    fichier: Long?,
) {
    when (onglet) {
        BlocFicheTitre.CREDITS -> BlocCreditsUi(etat)
        BlocFicheTitre.WIKIPEDIA -> BlocWikipediaUi(etat)
        BlocFicheTitre.AUTRES -> BlocAutresTitresUi(etat)
        BlocFicheTitre.ALBUMS -> Rubrique(
            OngletInfos.ALBUMS,
            DemandeInfos(etat.artiste, etat.titre, null, null, fichier = fichier),
            modele,
        )
        BlocFicheTitre.POCHETTE -> Rubrique(
            OngletInfos.POCHETTE,
            DemandeInfos(etat.artiste, etat.titre, null, null, fichier = fichier),
            modele,
        )
        BlocFicheTitre.FICHIER -> Rubrique(
            OngletInfos.FICHIER,
            DemandeInfos(etat.artiste, etat.titre, null, null, fichier = fichier),
            modele,
        )
    }
}

/** État d'un bloc progressif : attente, échec, résultat utile ou sobre. */
@Composable
fun <T : BlocFiche> EtatDuBloc(
    c: Charge<T>,
    reessayer: () -> Unit,
    contenu: @Composable ColumnScope.(T) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        when (c) {
            Charge.EnCours -> Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                Text("Chargement…", style = MaterialTheme.typography.bodyMedium)
            }
            is Charge.Echec -> {
                Text(c.message)
                TextButton(reessayer) { Text("Réessayer") }
            }
            is Charge.Pret -> when (c.valeur.etat) {
                // Only a ready value in state OK reaches the caller's content, which runs in this
                // Column's scope.
                EtatBloc.OK -> contenu(c.valeur)
                // A raison of "identification" means the track itself was not identified, which
                // gets its own wording; this state offers no retry.
                EtatBloc.INTROUVABLE -> Text(
                    if (c.valeur.raison == "identification") {
                        "Morceau introuvable sur MusicBrainz."
                    } else {
                        "Rien de convenable n'a été trouvé."
                    },
                    style = MaterialTheme.typography.bodyMedium,
                )
                EtatBloc.INDISPONIBLE -> {
                    // The "identification" reason is hidden here; a raison "délai" yields "Non
                    // disponible pour l'instant (délai).", and null yields "Non disponible pour
                    // l'instant.".
                    val raison = c.valeur.raison?.takeIf { it != "identification" }
                    Text(
                        "Non disponible pour l'instant" +
                            (raison?.let { " ($it)" } ?: "") + ".",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    TextButton(reessayer) { Text("Réessayer") }
                }
            }
        }
    }
}

/**
 * Width threshold at which the header switches to the stacked layout with the large cover.
 */
private val LARGEUR_COLONNE = 720.dp
