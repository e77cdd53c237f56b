/*
 * Builds the tile that stands for one wanted title in a grid: murTitres emits one CaseTitre per
 * class, and CaseTitre draws a square image area with a tick mark and a badge, then a text row
 * with a menu beside it. ImageCaseTitre stacks its layers inside that square: the typographic
 * tile, then the cover once a URL is known, then a thumbnail of the proposed local file. Both
 * composables read the local index through getRadios. The selection passed in decides the tick,
 * the card colours and the image inset, and the track now playing in LecteurExtrait decides the
 * badge.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.coeur.AssociationLisible
import fr.talraria.acemymusic.coeur.EtatTitre
import fr.talraria.acemymusic.coeur.Gestes
import fr.talraria.acemymusic.coeur.Manquants
import fr.talraria.acemymusic.lecture.LecteurExtrait

/**
 * Les cases titre d'une grille : une case par titre voulu, clé stable sur le titre.
 */
internal fun LazyGridScope.murTitres(
    l: List<Manquants.Classe>,
    selection: Selection<String>,
    nomStation: (String) -> String,
    aAssocier: Boolean = false,
    detail: ((Manquants.Classe) -> String)? = null,
) = items(
    l,
    key = { it.voulu.cle },
    contentType = { "case-titre" },
) { classe -> CaseTitre(classe, selection, nomStation, detail, aAssocier) }

/**
 * A file suggestion exists only when the state is AAssocier; every other state leaves cible null,
 * which hides the file name, the thumbnail and the stop badge.
 */
@Composable
private fun CaseTitre(
    classe: Manquants.Classe,
    selection: Selection<String>,
    nomStation: (String) -> String,
    detail: ((Manquants.Classe) -> String)?,
    aAssocier: Boolean,
) {
    val context = LocalContext.current
    val radios = getRadios(context)
    val voulu = classe.voulu
    val etat = classe.etat

    val cible = (etat as? EtatTitre.AAssocier)?.suggestion?.fichier
    val jouerId by LecteurExtrait.enCours.collectAsStateWithLifecycle()

    // True only when a suggestion exists and fichierEcoute accepts it; the value feeds both the
    // badge choice and the tap action.
    val pourSansTrou = cible != null && fichierEcoute(cible)

    // Checked means the title's key is in selection.ids; this one flag drives the test tag, the
    // card colours, the image inset and the tick mark.
    val cochee = voulu.cle in selection.ids
    // The last argument is null; the value is handed only to MenuTitre.
    val infos =
        DemandeInfos(voulu.artiste, voulu.titre, voulu.station, null)
    // Used here only to choose the badge text; the tap itself goes through toucherCase below.
    val toucher = Gestes.toucherTitre(etat, pourSansTrou, false)
    // The lambda is rebuilt only when the context, the wanted title, the state or the listen flag
    // changes, so its captured values stay current without creating a new lambda on every
    // recomposition.
    val toucherCase = remember(context, voulu, etat, pourSansTrou) {
        {
            toucherTitre(
                c = context,
                artiste = voulu.artiste,
                titre = voulu.titre,
                e = etat,
                ecoute = pourSansTrou,
            )
        }
    }

    // The whole column shares one tap and selection handler, so touching the text acts the same as
    // touching the image.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .selectionnable(selection, voulu.cle, toucherCase)
            .testTag(if (cochee) "case-cochee" else "case-a-completer"),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // la pochette en carré ; en cours de lecture, la pastille devient « Arrêter »
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f),
            colors = couleurCochee(cochee),
        ) {
            // Box children are painted in order, so the image comes first and the tick and badge
            // are drawn over it.
            Box(Modifier.fillMaxSize()) {
                // cochée, l'image se resserre d'une marge aux coins arrondis
                ImageCaseTitre(
                    voulu = voulu,
                    fichier = cible,
                    modifier = Modifier
                        .fillMaxSize()
                        .then(
                            if (cochee) Modifier
                                .padding(6.dp)
                                .clip(RoundedCornerShape(6.dp))
                            else Modifier,
                        ),
                )
                // When the suggested file is the one LecteurExtrait is playing, the stop label
                // replaces the gesture badge; otherwise Gestes.pastille may return null, and then
                // no badge is drawn. RoundedCornerShape(50) is 50 percent, which gives a pill
                // shape.
                if (cochee) {
                    // Drawn only when checked, on top of the image that is now inset by 6dp.
                    MarqueCochee()
                }
                // pastille en bas à gauche : en cours d'écoute, « Arrêter » prime
                val jouantIci = cible != null &&
                    LecteurExtrait.idFichier(cible) == jouerId
                (if (jouantIci) "\u25a0 Arrêter" else Gestes.pastille(toucher))
                    ?.let { pastille ->
                        Text(
                            text = pastille,
                            modifier = Modifier
                                .align(Alignment.BottomStart)
                                .padding(6.dp)
                                .testTag("pastille-case")
                                .background(
                                    MaterialTheme.colorScheme.secondaryContainer, RoundedCornerShape(50)
                                )
                                .padding(horizontal = 6.dp),
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSecondaryContainer,
                        )
                    }
            }
        }
        Row {
            // Hidden when aAssocier is set and a file name is shown. Otherwise a given detail
            // wins; if not, blank artists and missing stations drop out, so artist "" with station
            // "s1" shows just nomStation("s1"), and with neither the Text is empty.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    voulu.titre,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // le nom du fichier proposé, lu dans l'index local
                val fichier = remember(cible) { cible?.let { radios.locaux.fiche(it)?.nom } }
                // The name is looked up once per cible; if the index has no record for it, the
                // line is skipped.
                if (fichier != null) {
                    Text(
                        text = AssociationLisible.versFichier(fichier),
                        modifier = Modifier.testTag("case-vers-fichier"),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.tertiary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The badge appears only when the lookup for this artist and title returns
                // non-null.
                demandeLidarr(voulu.artiste, voulu.titre)?.let { PastilleLidarr(it) }
                // un détail dédié l'emporte, sinon « artiste · station » ;
                // masqué quand un fichier est proposé à l'association
                if (!aAssocier || fichier == null) {
                    (detail?.invoke(classe) ?: listOfNotNull(
                        voulu.artiste.takeUnless(String::isBlank),
                        voulu.station?.let(nomStation),
                    ).joinToString(" · "))
                        .let { sousTitre ->
                            Text(
                                text = sousTitre,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                }
            }
            // Takes the same artist, title and state as the tile, plus the info built above.
            MenuTitre(
                voulu.artiste,
                voulu.titre,
                etat,
                infos,
            )
        }
    }
}

/**
 * L'image d'une case titre : la silhouette typographique, la pochette par-dessus quand elle est
 * trouvée, et la vignette du fichier proposé en haut à gauche.
 */
@Composable
private fun ImageCaseTitre(
    voulu: Manquants.Voulu,
    fichier: Long?,
    modifier: Modifier,
) {
    val context = LocalContext.current
    val radios = getRadios(context)
    // le fichier déjà proposé, affiché en vignette en haut à gauche
    val proposition = remember(fichier) {
        // Looked up once per file id; null when there is no suggestion or the index has no record
        // for it.
        fichier?.let { radios.locaux.fiche(it)?.biblio() }
    }
    // suit la visibilité de la case à l'écran, transmise à [pochetteCarte]
    var ecouteVisible by remember { mutableStateOf(false) }
    // ecouteVisible starts false, and it is Compose state, so each visibility report recomposes
    // this function and passes the new flag to pochetteCarte.
    val urlPochette = pochetteCarte(
        voulu.artiste,
        voulu.titre,
        voulu.station,
        null,
        null,
        ecouteVisible,
    )
    // The caller's modifier carries the size and, when checked, the inset and clip, so the
    // visibility tracking applies to the inset area.
    Box(
        modifier = modifier.visibiliteEcran { visible ->
            ecouteVisible = visible
        },
    ) {
        // Always drawn first, so it stays visible until a cover URL is found and behind any
        // transparent parts.
        CaseTypographique(voulu.artiste, voulu.titre, cleAime = voulu.cle)
        if (urlPochette != null) {
            // Crop fills the square completely, trimming whatever overflows instead of leaving
            // bands.
            AsyncImage(
                model = urlPochette,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        }
        // le fichier proposé, en vignette encadrée par-dessus la pochette
        proposition?.let { biblio ->
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(6.dp)
                    .fillMaxSize(0.38f)
                    .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(6.dp))
                    .padding(2.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .testTag("vignette-fichier-propose"),
            ) {
                // Padding comes before the fraction, so on a 150dp image the frame takes 38% of
                // 138dp, about 52dp, and a 2dp surface border remains around the thumbnail.
                VignetteFichier(
                    f = biblio,
                    modifier = Modifier.fillMaxSize(),
                    mosaique = true,
                )
            }
        }
    }
}
