/*
 * Shows the titles that AbsentsHumeur finds for a mood, each with a ↗ button to open it elsewhere
 * and, when NewPipe is the chosen app, a B button to fetch it there. AEcouterAilleursUi collects
 * the liked list and the opening settings, computes the titles off the main thread, and renders
 * the first three rows until the list is expanded. LigneAbsent draws one row, with its own opening
 * dialog and, in the expanded view, a services line. The full list, not only the visible rows,
 * goes to the PC banner.
 */
package fr.talraria.acemymusic.ui.humeurs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.coeur.ObtenirParPc
import fr.talraria.acemymusic.coeur.humeur.AEcouterAilleurs
import fr.talraria.acemymusic.coeur.humeur.Humeur
import fr.talraria.acemymusic.coeur.humeur.TitreAbsent
import fr.talraria.acemymusic.lecture.AbsentsHumeur
import fr.talraria.acemymusic.radios
import fr.talraria.acemymusic.ui.BandeauObtenirPc
import fr.talraria.acemymusic.ui.ServicesEcouteLigne
import fr.talraria.acemymusic.ui.obtenirDansNewPipe
import fr.talraria.acemymusic.ui.OuvertureMorceau
import fr.talraria.acemymusic.ui.rememberOuvertureMorceau
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * « À écouter ailleurs » : titres absents dont l'humeur correspond, avec ↗ (ouvrir le
 * morceau ailleurs) et B (obtenir dans NewPipe, si NewPipe est l'appli choisie).
 *
 * Le calcul tourne hors du thread principal ; il est relancé quand l'humeur ou la liste
 * des titres aimés change.
 */
@Composable
fun AEcouterAilleursUi(h: Humeur) {
    val contexte = LocalContext.current
    val radios = contexte.radios
    val aimes by radios.aimes.liste.collectAsStateWithLifecycle()

    var titres by remember { mutableStateOf(emptyList<TitreAbsent>()) }
    // Keyed on the mood and the liked list, so a change to either cancels any running computation
    // and starts a new one. The old titres stay on screen until the new result arrives.
    LaunchedEffect(h, aimes) {
        titres = withContext(Dispatchers.Default) { AbsentsHumeur(radios).pour(h) }
    }
    // An empty list hides the whole section. This also happens on the first composition, before
    // the background computation has returned.
    if (titres.isEmpty()) return

    var afficherTout by remember { mutableStateOf(false) }
    val ouvrirAvec by radios.reglages.ouvrirAvec.collectAsStateWithLifecycle()
    val appliFixe by radios.reglages.appliFixe.collectAsStateWithLifecycle()
    val derniereAppli by radios.reglages.derniereAppli.collectAsStateWithLifecycle()
    // This is computed once here and passed to every row, so either all rows show the B button or
    // none does.
    val lienNewPipe =
        AEcouterAilleurs.newPipeChoisi(ouvrirAvec, appliFixe, derniereAppli)

    Column(
        modifier = Modifier.fillMaxWidth().testTag("a-ecouter-ailleurs"),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            text = AEcouterAilleurs.phrase(titres.size, h),
            style = MaterialTheme.typography.titleSmall,
        )
        // With 5 titles, the collapsed view shows the first 3 and a "Tout voir" button. Tapping it
        // sets afficherTout, after which all 5 rows show and no button remains to collapse them
        // again.
        val visibles = if (afficherTout) titres else titres.take(3)
        for (titre in visibles) {
            // afficherTout doubles as montrerServices, so the services line under each row appears
            // only in the expanded view.
            LigneAbsent(titre, lienNewPipe, afficherTout)
        }
        if (titres.size > 3 && !afficherTout) {
            TextButton(onClick = { afficherTout = true }) { Text("Tout voir") }
        }
        // The banner receives every title, including those hidden while collapsed.
        BandeauObtenirPc(
            titres.map { ObtenirParPc.Titre(it.artiste, it.titre) },
            "À obtenir : ${h.nom}",
        )
    }
}

@Composable
private fun LigneAbsent(
    titre: TitreAbsent,
    lienNewPipe: Boolean,
    montrerServices: Boolean,
) {
    val contexte = LocalContext.current
    // The same ouverture provides the ↗ click handler and the Dialogue composed after the row.
    val ouverture = rememberOuvertureMorceau(titre.artiste, titre.titre, null)
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = titre.titre,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Blank or missing parts are dropped before joining. An artist "X", a year of 1999 and
            // a liked title give "X · 1999 · ♥". A blank artist, no year and not liked give an
            // empty line.
            Text(
                text =
                    listOfNotNull(
                            titre.artiste.takeIf { it.isNotBlank() },
                            titre.annee?.toString(),
                            "♥".takeIf { titre.aime },
                        )
                        .joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
            )
        }
        TextButton(onClick = ouverture::ouvrir, modifier = Modifier.testTag("ouvrir-ailleurs")) {
            Text("↗")
        }
        if (lienNewPipe) {
            TextButton(
                onClick = { obtenirDansNewPipe(contexte, titre.artiste, titre.titre) },
                modifier = Modifier.testTag("obtenir-ailleurs"),
            ) {
                Text("B")
            }
        }
    }
    // This sits outside the Row, so the services line appears beneath the title and buttons, in
    // the parent Column.
    if (montrerServices) {
        ServicesEcouteLigne(titre.artiste, titre.titre)
    }
    ouverture.Dialogue()
}
