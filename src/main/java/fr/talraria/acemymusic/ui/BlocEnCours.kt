package fr.talraria.acemymusic.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.SubcomposeAsyncImage
import fr.talraria.acemymusic.R
import fr.talraria.acemymusic.radios
import fr.talraria.acemymusic.coeur.Adresses
import fr.talraria.acemymusic.coeur.Annee
import fr.talraria.acemymusic.coeur.Coeur
import fr.talraria.acemymusic.coeur.MaRadio
import fr.talraria.acemymusic.coeur.Normalisation
import fr.talraria.acemymusic.coeur.SourceLecture
import fr.talraria.acemymusic.coeur.humeur.LibellesHumeur
import fr.talraria.acemymusic.lecture.EtatLecture
import fr.talraria.acemymusic.ui.humeurs.DemandeHumeurs

/**
 * Bloc « en cours de lecture » : jaquette + titre + interprète + source +
 * actions.
 *
 * [horizontal] : disposition jaquette à gauche / texte à droite.
 * [minimal] : ne garde que la colonne de texte, sans jaquette.
 */
@Composable
fun BlocEnCours(
    s: SourceLecture,
    infos: InfosEnCours?,
    modele: RadiosViewModel,
    taille: Dp,
    horizontal: Boolean,
    drapeau: Boolean,
    sousTitre: String? = null,
    minimal: Boolean = false,
) {
    val aimes by modele.aimes.collectAsStateWithLifecycle()
    // L'humeur n'est prise en compte que sur Ma radio : ailleurs, ni
    // sous-titre d'humeur ni action « pas pour cette humeur ».
    val humeurBrute by EtatLecture.humeur.collectAsStateWithLifecycle()
    val humeur = humeurBrute?.takeIf { MaRadio.estMaRadio(s.id) }
    // With no title in progress this is false, which is also why the heart action is disabled.
    val aime = infos != null && aimes.any { Coeur.meme(it, infos.artiste, infos.titre) }
    var feuillePochette by remember { mutableStateOf(false) }
    // Lien YouTube du titre aimé, pour l'action « ouvrir ».
    val youtube = infos?.let { i ->
        aimes.firstOrNull { it.cle == Normalisation.cleAime(i.artiste, i.titre) }?.youtube
    }
    // With no title, empty artist and title are passed. The open action is disabled whenever infos
    // is null, so its button cannot open anything in that state.
    val morceau = rememberOuvertureMorceau(infos?.artiste.orEmpty(), infos?.titre.orEmpty(), youtube)
    val telecommande = LocalTelecommande.current

    val jaquette: @Composable () -> Unit = {
        Box(
            Modifier
                .size(taille)
                // Un tap ouvre la feuille de pochette dès qu'un titre est
                // en cours ; sinon la case reste inerte.
                .then(if (infos != null) Modifier.clickable { feuillePochette = true } else Modifier),
        ) {
            // A null infos or a null cover both make Jaquette draw the source logo instead of an
            // image.
            Jaquette(
                infos?.jaquette,
                s,
                Modifier
                    .fillMaxSize()
                    .shadow(6.dp, RoundedCornerShape(16.dp))
                    .clip(RoundedCornerShape(16.dp)),
            )
            // Logo de la source en incrustation, seulement quand il y a une
            // jaquette : sans elle, la case montre déjà le logo.
            if (infos?.jaquette != null) {
                // The overlay scales with the cover. For example, taille 200 dp gives a 40 dp logo
                // inset by 8 dp.
                LogoSource(
                    s,
                    Modifier
                        .align(Alignment.BottomEnd)
                        .padding(8.dp)
                        .size(taille / 5)
                        .clip(RoundedCornerShape(8.dp)),
                )
            }
        }
    }
    // Année : d'abord les tags connus du fichier joué, sinon l'année (ou
    // celle de l'album) de sa fiche indexée.
    val radios = LocalContext.current.radios
    val fiches by radios.locaux.fiches.collectAsStateWithLifecycle()
    val tagsSuivis by radios.tagsConnus.tous.collectAsStateWithLifecycle()
    val fichierCourant = infos?.fichier
    // The tagsSuivis key is not read in the block, but it makes the year recompute whenever known
    // tags change, because tagsConnus.de reads from that same source.
    val annee = remember(fichierCourant, fiches, tagsSuivis) {
        infos?.fichier?.let { fichier ->
            radios.tagsConnus.de(fichier)?.annee
                ?: fiches[fichier]?.let { it.annee ?: it.anneeAlbum }
        }
    }

    // Résumé d'en-tête : le titre en une ligne tronquée, et dessous
    // l'interprète suivi de l'année. À défaut de fichier connu, l'année
    // est cherchée à partir de l'artiste et du titre.
    val anneeAffichee = annee ?: infos?.let { anneeTitre(it.artiste, it.titre) }
    val colonneTexte: @Composable () -> Unit = {
        Column(
            // Largeur plafonnée à 560 dp.
            Modifier.widthIn(max = 560.dp),
            // En disposition horizontale les lignes s'alignent au départ,
            // sinon elles se centrent.
            horizontalAlignment = if (horizontal) Alignment.Start else Alignment.CenterHorizontally,
        ) {
            Text(
                infos?.titre ?: s.nom,
                style = if (taille >= 200.dp) MaterialTheme.typography.headlineSmall
                else MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Interprète vide mais fiche indexée connue : la ligne
            // d'interprète laisse place à InterpreteInconnu.
            val fiche = ficheJouee(infos?.fichier)
            // An empty artist with no indexed entry falls through to the else branch and shows
            // "interprète inconnu". With no title in progress, the subtitle is shown, or the
            // default text.
            if (infos != null && infos.artiste.isEmpty() && fiche != null) {
                InterpreteInconnu(
                    fiche,
                    titre = infos.titre,
                    estEnLecture = !horizontal,
                )
            } else {
                val ligne = when {
                    infos == null -> sousTitre ?: "Aucun titre en cours"
                    // The year suffix is appended only after a known artist, never after the
                    // fallback texts.
                    !infos.artiste.isNullOrEmpty() ->
                        infos.artiste + Annee.suffixe(anneeAffichee)
                    else -> "interprète inconnu"
                }
                Text(
                    ligne,
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.primary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Rangée de source : logo, puis nom de la station ou, sur
            // Ma radio, le sous-titre d'humeur (un tap ouvre le choix
            // de l'humeur).
            Row(
                Modifier.padding(top = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                LogoSource(s, Modifier.size(20.dp).clip(RoundedCornerShape(5.dp)))
                // weight(1f, fill = false) lets this label take only the width left after its
                // siblings are measured. The info button, the tags notice and the screen icon keep
                // their size, and the label is the one ellipsized.
                Text(
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .then(
                            if (humeur != null) Modifier
                                .testTag("changer-humeur")
                                .clickable { DemandeHumeurs.demander() }
                            else Modifier,
                        ),
                    text = "  " + if (humeur != null) {
                        // The rank is null when there is no file or when the file is not in rangs.
                        // LibellesHumeur.sousTitre receives that null as is.
                        LibellesHumeur.sousTitre(
                            humeur.humeur.nom,
                            infos?.fichier?.let { humeur.rangs[it] },
                        ) + " ▾"
                    } else s.nom,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Bouton d'informations sur le titre, jamais pour un
                // fichier local indexé.
                if (infos != null && infos.titre.isNotBlank() &&
                    fiche == null
                ) {
                    BoutonInformations({
                        DemandeInfos(
                            infos.artiste,
                            infos.titre,
                            s.id,
                            infos.jaquette,
                            fichier = infos.fichier,
                        )
                    })
                }
                // This notice shows only with a title in progress whose tags were not written.
                if (infos != null && infos.nonEcrits) {
                    Text(
                        "  · tags non écrits",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                    )
                }
                IconeEcranAllume()
            }
            // Précision élargie de l'humeur, sur Ma radio seulement.
            val elargi = if (MaRadio.estMaRadio(s.id)) humeur?.elargi else null
            if (elargi != null) {
                Text(
                    elargi,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // A null file is passed as is when there is no title or the title has no file.
            LigneSuiviTags(infos?.fichier)
            LigneEnchainementCale()
            BoutonEnchainementRate()
            // Actions rapides sous le texte.
            val iconeCoeur = rememberVectorPainter(
                if (aime) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
            )
            // List order is display order: heart, cover, then "pas pour cette humeur" when
            // present, then open.
            val actions = mutableListOf(
                ActionIcone(
                    if (aime) "Je n'aime plus ce titre" else "J'aime ce titre",
                    iconeCoeur,
                    teinte = if (aime) MaterialTheme.colorScheme.primary else null,
                    actif = infos != null,
                    onClick = {
                        if (infos != null) modele.basculerAime(
                            infos.artiste,
                            infos.titre,
                            s,
                            // Jaquette du titre, en adresse https publique.
                            Adresses.httpsPublique(infos.jaquette),
                        )
                    },
                ),
            )
            // Ouvre la feuille de pochette ; grisée sans titre en cours.
            actions.add(
                ActionIcone(
                    "Pochette",
                    painterResource(R.drawable.ic_image),
                    actif = infos != null,
                ) { feuillePochette = true },
            )
            // « Pas pour cette humeur » : seulement sur Ma radio avec une
            // humeur active.
            if (humeur != null && MaRadio.estMaRadio(s.id)) {
                // The skip is tied to the current remote captured at composition. If it is null,
                // the title is still marked but playback does not move on.
                actions.add(
                    ActionIcone(
                        "Pas pour cette humeur",
                        painterResource(R.drawable.ic_pas_pour_humeur),
                        actif = infos != null,
                        onClick = {
                            if (infos != null &&
                                modele.pasPourCetteHumeur(infos.artiste, infos.titre) &&
                                telecommande != null
                            ) {
                                // Titre écarté : on passe au suivant.
                                telecommande.suivant()
                            }
                        },
                    ),
                )
            }
            // Ouvre le morceau en cours.
            actions.add(
                ActionIcone(
                    "Ouvrir le morceau ↗",
                    painterResource(R.drawable.ic_ouvrir),
                    actif = infos != null && !morceau.enCours,
                ) { morceau.ouvrir() },
            )
            RangeeActions(actions, Modifier.padding(top = 4.dp))
            // The cover sheet and the track dialog are composed only while a title is in progress.
            // If infos becomes null while feuillePochette is true, the sheet disappears but the
            // flag stays set, so it reappears with the next title.
            if (infos != null) {
                if (feuillePochette) {
                    FeuillePochette(
                        artiste = infos.artiste,
                        titre = infos.titre,
                        jaquette = infos.jaquette,
                        fermer = { feuillePochette = false },
                    )
                }
                // The dialog is composed only while a title is in progress, next to the cover
                // sheet.
                morceau.Dialogue()
            }
        }
    }
    when {
        // In minimal mode the cover is never composed, so the sheet can only be opened from the
        // "Pochette" action.
        minimal -> colonneTexte()
        horizontal -> Row(
            horizontalArrangement = Arrangement.spacedBy(24.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            jaquette()
            colonneTexte()
        }
        else -> Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            jaquette()
            colonneTexte()
        }
    }
}

@Composable
fun Jaquette(jaquette: String?, s: SourceLecture, modifier: Modifier) {
    // The surfaceVariant background sits behind the logo or image and fills any area they leave
    // uncovered.
    Box(modifier.background(MaterialTheme.colorScheme.surfaceVariant)) {
        if (jaquette == null) {
            LogoSource(s, Modifier.fillMaxSize())
        } else {
            // The source logo is shown while loading and on error, so the cell never stays empty.
            SubcomposeAsyncImage(
                model = jaquette,
                contentDescription = "Jaquette",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                loading = { LogoSource(s, Modifier.fillMaxSize()) },
                error = { LogoSource(s, Modifier.fillMaxSize()) },
            )
        }
    }
}

/** La ligne qui signale un enchaînement calé sur le tempo, avec le tempo annoncé ; rien sinon. */
@Composable
private fun LigneEnchainementCale() {
    val bpm by EtatLecture.enchainementCale.collectAsStateWithLifecycle()
    bpm?.let {
        Text(
            "Enchaînement calé à $it BPM",
            modifier = Modifier.testTag("enchainement-cale"),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
