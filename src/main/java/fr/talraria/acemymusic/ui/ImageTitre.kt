package fr.talraria.acemymusic.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import fr.talraria.acemymusic.radios
import fr.talraria.acemymusic.coeur.CaseTypographique
import fr.talraria.acemymusic.coeur.ChoixPochette
import fr.talraria.acemymusic.coeur.ChoixPochette.Provenance
import fr.talraria.acemymusic.coeur.PochetteManuelle
import fr.talraria.acemymusic.donnees.PochettesAffichees

/**
 * Image d'un titre : pochette (via Coil) quand la liste des candidats en propose une, sinon case
 * typographique d'initiales.
 *
 * @param onProvenance rappelé avec la provenance du visuel affiché quand celui-ci change
 *   ([ChoixPochette.Provenance.AUCUNE] pour la case typographique).
 */
@Composable
fun ImageTitre(
    artiste: String,
    titre: String,
    cleAime: String,
    cleFichier: String?,
    source: String?,
    modifier: Modifier = Modifier,
    onProvenance: ((Provenance) -> Unit)? = null,
) {
    val radios = LocalContext.current.radios
    val choisies by radios.pochettes.choisies.collectAsStateWithLifecycle() // clé -> pochette choisie
    val sansPochette by radios.pochettes.sansPochette.collectAsStateWithLifecycle()
    val exclusions by radios.pochettes.exclusions.collectAsStateWithLifecycle()
    val versionFiches by radios.fiches.version.collectAsStateWithLifecycle() // données fraîches -> chaîne recalculée
    // Suivie à part, pour ne recalculer que sur un changement propre à ce titre.
    val cle = remember(artiste, titre) { PochetteManuelle.cle(artiste, titre) }
    // The flow is rebuilt only when the key changes, not on every recomposition; -1L is the value
    // until it first emits, and any later value recomputes the candidate list.
    val suivi by remember(cle) { radios.pochettes.suivre(artiste, titre) }.collectAsStateWithLifecycle(-1L)
    // Les associations fichier -> titre peuvent changer : la chaîne est alors recalculée.
    val associationsVersion by radios.locaux.associationsVersion.collectAsStateWithLifecycle()
    // Les pochettes HD rejoignent la chaîne ici.
    val versionHd by radios.pochettesHd.version.collectAsStateWithLifecycle()
    // Les pochettes fournies sous forme de fichiers.
    val versionFichiers by radios.pochettesFichiers.version.collectAsStateWithLifecycle()
    // Liste des candidats, recalculée à chaque changement d'une de ces sources.
    val urls = remember(artiste, titre, cleFichier, source, choisies, sansPochette, exclusions, versionFiches, suivi, associationsVersion, versionHd, versionFichiers) {
        val typographique = radios.pochettes.sourcesTitre(artiste, titre)
        val affichees = PochettesAffichees.titre(radios, artiste, titre, null, typographique, source)
        // The order of this list is the fallback order that onError walks through.
        ChoixPochette.candidats(affichees)
    }
    // Une pochette qui ne charge pas fait passer au candidat suivant.
    var indice by remember(urls) { mutableIntStateOf(0) }
    // Each failed load bumps indice, so once every candidate has failed (three failures on three
    // URLs gives indice 3) or the list is empty, getOrNull yields null and the initials box takes
    // over.
    val choix = urls.getOrNull(indice)
    val url = choix?.url
    val provenance = choix?.provenance
    // Signale la provenance du visuel affiché (AUCUNE pour la case typographique).
    LaunchedEffect(choix, onProvenance) { onProvenance?.invoke(choix?.provenance ?: Provenance.AUCUNE) }
    // Blank parts are dropped so a lone artist or title has no dangling dash; if both are blank
    // the description is empty.
    val description = listOf(artiste, titre).filter { it.isNotBlank() }.joinToString(" — ")
    // The description sits on the outer box, and the images pass null, so it is announced once
    // whatever is shown.
    Box(modifier.semantics { contentDescription = description }) {
        if (url == null) {
            // Reached when there is no candidate or all of them failed to load.
            CaseTypographique(artiste, titre, cleAime)
        } else if (provenance == Provenance.LOGO) {
            // Un logo n'est pas une pochette : en `Fit`, il s'affiche entier sur un fond clair, avec une marge.
            Box(Modifier.fillMaxSize().background(Color(0xFFF4F4F4)).padding(12.dp)) {
                // A failing logo also moves on to the next candidate, which may be a regular cover
                // shown cropped.
                AsyncImage(
                    model = url, contentDescription = null, modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                    onError = { indice++ },
                )
            }
        } else {
            // `onError` : un lien mort laisse la case vide ; on passe alors au candidat suivant.
            AsyncImage(
                model = url,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                onError = { indice++ },
            )
        }
    }
}

/** Case typographique : initiales sur une couleur stable, dérivée de `cleAime` et du titre. */
@Composable
fun CaseTypographique(artiste: String, titre: String, cleAime: String) {
    // Keyed on the same inputs as the colour, so it is recomputed only when cleAime or the title
    // changes.
    val fond = remember(cleAime, titre) { Color(CaseTypographique.couleurCase(cleAime, titre)) }
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize().background(fond).padding(8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Au-delà de 140 dp, initiales et titre passent en grand.
        val grandeCase = maxWidth > 140.dp
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Initials stay on one line.
            Text(
                CaseTypographique.initiales(artiste, titre), color = Color.White,
                fontSize = if (grandeCase) 44.sp else 28.sp, fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
            // Long titles are cut to two lines with an ellipsis so the box keeps its size.
            Text(
                titre, color = Color.White,
                fontSize = if (grandeCase) 15.sp else 11.sp,
                textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
