/*
 * Shows full-screen playback for the station that the remote control reports as current, and
 * leaves the screen when that station can no longer be resolved. EcranLecture collects the
 * control's state and the saved station list, then resolves them into a SourceLecture. It builds a
 * scaffold whose top bar offers info and a context menu for local files, and whose body hands a
 * composable block of transport controls to ZoneLecture. ZoneLecture measures the space it gets
 * and picks a row layout when width exceeds 1.3 times height, otherwise a scrolling column. Each
 * branch sizes the artwork from those constraints, draws it through PochetteLecture, then places
 * the text block and the shared controls.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import fr.talraria.acemymusic.R
import fr.talraria.acemymusic.coeur.MaRadio
import fr.talraria.acemymusic.coeur.MenuObjet
import fr.talraria.acemymusic.coeur.SourceLecture
import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.lecture.EtatLecture
import fr.talraria.acemymusic.ui.corriger.BoutonCorrigerLecture

/**
 * Lecture avec le média courant en grand. Portrait : empilement vertical (pochette, puis
 * informations et les 4 commandes). Paysage **ou écran large** : image à gauche et
 * informations + commandes dans le flux de droite.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EcranLecture(modele: RadiosViewModel, telecommande: Telecommande, retour: () -> Unit) {
    // Both flows are collected with lifecycle awareness, so the screen recomposes whenever the
    // playback state or the saved station list changes.
    val etat by telecommande.etat.collectAsStateWithLifecycle()
    val maRadios by getRadios(LocalContext.current).maRadios.liste.collectAsStateWithLifecycle()
    val acestream = etat.stationId
    // The saved stations become a map from station id to name, which MaRadio.station uses with the
    // current id; a null result means no source could be resolved for that id.
    val source = MaRadio.station(acestream, maRadios.associate { it.stationId to it.nom })
    // Keyed on source, the effect reruns whenever the resolution changes and calls retour once it
    // turns null. The early return below skips the scaffold in that same frame, since everything
    // after it needs a non-null source.
    LaunchedEffect(source) { if (source == null) retour() }
    if (source == null) return

    Scaffold(
        topBar = {
            // Informations de la piste en cours, accessibles directement depuis la lecture.
            // Seulement pour un fichier local.
            val cours = enCoursDe(source, true)
            val demande = cours?.fichier?.let { fichier ->
                DemandeInfos(
                    cours.artiste, cours.titre, stationId = source.id,
                    pochette = cours.jaquette, onglet = OngletInfos.FICHIER, fichier = fichier,
                )
            }
            TopAppBar(
                title = { Text("Lecture", modifier = Modifier.semantics { heading() }) },
                navigationIcon = {
                    IconButton(onClick = retour) {
                        Icon(painterResource(R.drawable.ic_retour), "Retour")
                    }
                },
                actions = {
                    if (demande != null) {
                        // The info button and the menu both depend on demande, so they appear only
                        // when the current item has a file; the menu is limited to the four listed
                        // entries.
                        BoutonInformations(
                            d = { demande },
                            modifier = Modifier.testTag("lecture-informations"),
                        )
                        MenuObjetDe(
                            demande,
                            setOf(
                                MenuObjet.Entree.INFORMATIONS, MenuObjet.Entree.ECOUTER,
                                MenuObjet.Entree.LIRE_ENSUITE, MenuObjet.Entree.AJOUTER_FILE,
                            ),
                            masque = false,
                        )
                    }
                },
            )
        },
        bottomBar = { BarreLecture() },
    ) { marges ->
        Box(
            Modifier
                .padding(marges)
                .fillMaxSize()
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .testTag("ecran-lecture"),
        ) {
            // enCoursDe is called again with the same arguments as in the top bar; this result
            // feeds the progress bar, the correction button and the artwork.
            val enCours = enCoursDe(source, true)
            // The controls are wrapped in a lambda so ZoneLecture can place them in whichever
            // column its layout picks, always after the artwork and the text block.
            val commandes: @Composable () -> Unit = {
                // Progression du fichier en cours.
                ProgressionLong(enCours?.fichier, telecommande)
                // Bouton « suivant » : apparaît seulement si la file a une suite.
                val suivant by EtatLecture.suivant.collectAsStateWithLifecycle()
                Row(
                    Modifier.fillMaxWidth().testTag("commandes-lecture"),
                    horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Stop halts playback through the remote control and then leaves the screen,
                    // so stopping also closes the view.
                    IconButton(onClick = { telecommande.arreter(); retour() }, modifier = Modifier.size(56.dp)) {
                        Icon(painterResource(R.drawable.ic_stop), "Arrêter")
                    }
                    IconButton(onClick = { telecommande.precedent() }, modifier = Modifier.size(56.dp).testTag("bouton-precedent")) {
                        Icon(painterResource(R.drawable.ic_precedent), "Précédent")
                    }
                    // The click only asks the control to toggle; the icon follows etat.joue from
                    // the collected state, so it changes when the state flow emits, not at the
                    // moment of the click.
                    FilledIconButton(onClick = { telecommande.basculer(source) }, modifier = Modifier.size(64.dp)) {
                        if (etat.joue) {
                            Icon(painterResource(R.drawable.ic_pause), "Pause", modifier = Modifier.size(32.dp))
                        } else {
                            Icon(Icons.Filled.PlayArrow, "Reprendre", modifier = Modifier.size(32.dp))
                        }
                    }
                    // « Suivant » ne s'affiche que s'il y a une suite.
                    if (suivant) {
                        IconButton(onClick = { telecommande.suivant() }, modifier = Modifier.size(56.dp).testTag("bouton-suivant")) {
                            Icon(painterResource(R.drawable.ic_suivant), "Suivant")
                        }
                    } else {
                        Box(Modifier.size(56.dp)) // réserve la place, garde les 4 boutons alignés
                    }
                }
                // Rangée de la file d'attente.
                RangeeFile(telecommande)
                // Correction de la lecture en cours.
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    // fichierId is null when nothing is playing or the current item has no local
                    // file.
                    BoutonCorrigerLecture(fichierId = enCours?.fichier)
                }
            }

            // Les commandes sont placées dans la zone de lecture.
            ZoneLecture(source, enCours, modele, commandes, Modifier.fillMaxSize())
        }
    }
}

/**
 * Wide layout needs width above 1.3 times height: 800×600 dp gives 800 > 780, so it is wide, while
 * 700×600 dp gives 700 < 780, so it stacks. Landscape screens close to square therefore keep the
 * stacked layout.
 */
private const val PAYSAGE_MIN = 1.3f

/**
 * Portrait : empilement vertical. Écran large (largeur/hauteur > 1.3) : pochette + colonne
 * texte alignées en ligne, avec les commandes dans la colonne de droite (défilable si besoin).
 */
@Composable
private fun ZoneLecture(
    lecture: SourceLecture,
    infos: InfosEnCours?,
    modele: RadiosViewModel,
    commandes: @Composable () -> Unit,
    modifier: Modifier,
) {
    BoxWithConstraints(modifier) {
        // The comparison is strict, so a ratio of exactly 1.3 stays in the stacked layout.
        val large = maxWidth > maxHeight * PAYSAGE_MIN
        if (large) {
            // The artwork takes 90% of the height, capped at 42% of the width so the text column
            // keeps the rest. For 900×500 dp, 450 exceeds 378, so the artwork is 378 dp.
            val taillePochette = (maxHeight * 0.9f).coerceAtMost(maxWidth * 0.42f)
            Row(
                Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(20.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PochetteLecture(lecture, infos, taillePochette)
                // weight(1f) gives this column all the width left after the artwork and the 20 dp
                // gap. Scrolling keeps the controls reachable on short screens.
                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The horizontal layout is used only in the wide layout; the portrait call
                    // passes false.
                    BlocEnCours(lecture, infos, modele, taillePochette, horizontal = true, drapeau = true, minimal = true)
                    commandes()
                }
            }
        } else {
            // Pile portrait : la pochette laisse ~330 dp aux informations et aux commandes,
            // entre 96 dp et 420 dp (au plus la largeur).
            val taillePochette = (maxHeight - 330.dp).coerceIn(96.dp, maxWidth.coerceAtMost(420.dp))
            // The column scrolls because at the 96 dp floor the artwork, text and controls can
            // together exceed the available height.
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
            ) {
                PochetteLecture(lecture, infos, taillePochette)
                BlocEnCours(lecture, infos, modele, taillePochette, horizontal = false, drapeau = true, minimal = true)
                commandes()
            }
        }
    }
}

/** Pochette de lecture avec le logo de la source réduit (≈ 1/5) en coin inférieur droit. */
@Composable
private fun PochetteLecture(lecture: SourceLecture, infos: InfosEnCours?, taille: Dp) {
    val jaquette = infos?.jaquette
    // The box is exactly taille square, and the logo is aligned inside it. The shadow is applied
    // before the clip so the clip does not cut it off.
    Box(Modifier.size(taille), contentAlignment = Alignment.TopStart) {
        Jaquette(
            jaquette,
            lecture,
            Modifier
                .fillMaxSize()
                .shadow(6.dp, RoundedCornerShape(16.dp))
                .clip(RoundedCornerShape(16.dp)),
        )
        // Logo en bas à droite, seulement sur une jaquette : ≈ 1/5 de la pochette.
        if (jaquette != null) {
            // The logo is taille / 5, inset 8 dp from the bottom-right corner; for example, 400 dp
            // artwork gives an 80 dp logo.
            LogoSource(
                lecture,
                Modifier
                    .align(Alignment.BottomEnd)
                    .padding(8.dp)
                    .size(taille / 5)
                    .clip(RoundedCornerShape(8.dp)),
            )
        }
    }
}
