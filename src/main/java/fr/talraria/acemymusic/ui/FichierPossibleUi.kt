/*
 * Builds the Compose screens for matching a heard track to a file in the local library. The flow
 * starts from an `EtatTitre.AAssocier` state: `candidatsDe` turns it into a non-empty candidate
 * list, and the row shows the first candidate after looking its record up through
 * `app.locaux.fiche`. Choosing and discarding go back to the caller through callbacks.
 * `FeuilleCandidats` re-reads the track state while it is open, so discarded candidates drop out
 * of the list, and it can hand over to `FeuilleAssocier` for a free search. `BandeauAnnulable`
 * shows a timed undo message, and `choisirCandidat` stops the preview before recording the
 * association.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.AssociationLisible
import fr.talraria.acemymusic.coeur.CandidatsAssociation
import fr.talraria.acemymusic.coeur.CandidatsAssociation.Niveau
import fr.talraria.acemymusic.coeur.EtatTitre
import fr.talraria.acemymusic.coeur.NettoyageFichiers
import fr.talraria.acemymusic.donnees.AssociationLocale
import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.lecture.LecteurExtrait
import kotlinx.coroutines.delay

// Sans liste de candidats, la suggestion seule est enveloppée en un candidat
// pour réutiliser le même composant.
fun candidatsDe(a: EtatTitre.AAssocier): List<CandidatsAssociation.Candidat> =
    a.candidats.ifEmpty {
        // The fallback only ever yields one candidate, so the result is never empty; its level
        // comes from the suggestion's `peutEtre` flag, giving PEUT_ETRE or PROBABLE but never SUR,
        // and the reason falls back to `libelle` when `motif` is empty.
        val suggestion = a.suggestion
        listOf(CandidatsAssociation.Candidat(
            suggestion = suggestion,
            presentation = CandidatsAssociation.Presentation(
                niveau = if (a.suggestion.peutEtre) Niveau.PEUT_ETRE else Niveau.PROBABLE,
                raison = a.suggestion.motif.ifEmpty { a.suggestion.libelle },
                null,
            ),
        ))
    }

// Ligne « À associer » : le fichier proposé, sa pastille de confiance et les actions.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LigneFichierPossible(
    artiste: String,
    titre: String,
    a: EtatTitre.AAssocier,
    choisir: (CandidatsAssociation.Candidat) -> Unit,
    ecarter: (CandidatsAssociation.Candidat) -> Unit,
) {
    val app = LocalContext.current.getRadios()
    val candidats = candidatsDe(a)
    // Safe to call `first()` because `candidatsDe` returns either the non-empty `candidats` list
    // or a one-item fallback.
    val courant = candidats.first()
    // The lookup is keyed on the leading file, so it runs again only when that candidate changes;
    // if no record is found, the whole row, including any open sheet, is not drawn.
    val fiche = remember(courant.fichier) { app.locaux.fiche(courant.fichier) } ?: return
    // Sheet visibility is local to this row, so it is lost when the row leaves composition.
    var montrerFeuille by remember { mutableStateOf(false) }

    Column(
        verticalArrangement = Arrangement.spacedBy(2.dp),
        modifier = Modifier
            .fillMaxWidth()
            .testTag("fichier-possible"),
    ) {
        Text(
            AssociationLisible.votreFichierQ(fiche.titre, fiche.artiste, fiche.nom, fiche.dureeMs),
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.testTag("votre-fichier"),
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The badge reads `courant.niveau`, while the text beside it comes from
            // `presentation.raison`.
            PastilleNiveau(courant.niveau)
            Text(
                courant.presentation.raison,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .weight(1f)
                    .testTag("raison-candidat"),
            )
        }

        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            // Listening controls are bound to the candidate's file, so a preview can be heard
            // before choosing.
            BoutonsEcoute(courant.fichier)
            OutlinedButton(
                onClick = { ecarter(courant) },
                contentPadding = ButtonDefaults.TextButtonContentPadding,
            ) {
                Text("Écarter")
            }
            // The semantics label names the file, so screen readers say which file "Choisir" will
            // associate.
            Button(
                onClick = { choisir(courant) },
                contentPadding = ButtonDefaults.TextButtonContentPadding,
                modifier = Modifier.semantics { contentDescription = "C'est celui-là : ${fiche.nom}" },
            ) {
                Text("Choisir")
            }
            TextButton(onClick = { montrerFeuille = true }) {
                // With 3 candidates the label reads "Voir les 3"; with a single one it reads
                // "Autre fichier…", and the sheet it opens still offers the search button.
                Text(if (candidats.size > 1) "Voir les ${candidats.size}" else "Autre fichier…")
            }
        }
    }

    if (montrerFeuille) {
        // Choosing from the sheet closes it before forwarding the choice. Discarding leaves it
        // open, and the live re-read in `FeuilleCandidats` then shows the shorter list.
        FeuilleCandidats(
            artiste = artiste,
            titre = titre,
            a = a,
            choisir = { choisi -> montrerFeuille = false; choisir(choisi) },
            ecarter = ecarter,
            fermer = { montrerFeuille = false },
        )
    }
}

// Feuille listant chaque candidat avec ses propres boutons, ou la recherche
// d'un autre fichier.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FeuilleCandidats(
    artiste: String,
    titre: String,
    a: EtatTitre.AAssocier,
    choisir: (CandidatsAssociation.Candidat) -> Unit,
    ecarter: (CandidatsAssociation.Candidat) -> Unit,
    fermer: () -> Unit,
) {
    // While this flag is set, the search sheet replaces the candidate sheet entirely.
    var chercherUnAutre by remember { mutableStateOf(false) }
    if (chercherUnAutre) {
        // Closing the search clears the flag and also closes the parent through `fermer`, so the
        // user does not land back on the candidate list.
        FeuilleAssocier(
            artiste, titre,
            fermer = { chercherUnAutre = false; fermer() },
        )
        return
    }
    // État relu en direct pour suivre les candidats écartés entre-temps ;
    // repli sur `a` si le titre n'est plus « à associer ».
    val aJour = etatTitre(artiste, titre) as? EtatTitre.AAssocier ?: a
    // Because the list is built from `aJour` rather than `a`, rejected candidates disappear
    // without the sheet being reopened.
    val candidats = candidatsDe(aJour)
    // With `skipPartiallyExpanded` the sheet opens straight to full height, skipping the half-open
    // step.
    ModalBottomSheet(
        onDismissRequest = fermer,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .padding(bottom = 16.dp)
                .testTag("feuille-candidats"),
        ) {
            Text(
                AssociationLisible.entendu(titre, artiste),
                style = MaterialTheme.typography.titleMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text("Dans votre bibliothèque", color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium)
            // The multi-version hint follows the live state, not the state captured when the sheet
            // opened.
            if (aJour.plusieursVersions) {
                Text("Plusieurs versions, écoutez pour choisir.",
                    color = MaterialTheme.colorScheme.tertiary,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.testTag("plusieurs-versions"))
            }
            LazyColumn(modifier = Modifier.fillMaxWidth()) {
                // Keying by file keeps each row's remembered record attached to the right
                // candidate as others are removed. LazyColumn requires unique keys, so each file
                // may appear only once.
                items(candidats, key = { it.fichier }) { candidat ->
                    LigneCandidat(
                        candidat = candidat,
                        onChoisir = { choisir(candidat) },
                        onEcarter = { ecarter(candidat) },
                    )
                }
            }
            TextButton(
                onClick = { chercherUnAutre = true },
                modifier = Modifier.testTag("chercher-fichier"),
            ) { Text("Chercher un fichier…") }
        }
    }
}

// Un candidat de la feuille : vignette, intitulé, détail, pastille de confiance,
// puis les boutons écouter, écarter et choisir.
@Composable
private fun LigneCandidat(
    candidat: CandidatsAssociation.Candidat,
    onChoisir: () -> Unit,
    onEcarter: () -> Unit,
) {
    val app = LocalContext.current.getRadios()
    // As in the main row, a candidate whose record cannot be found renders nothing and is skipped
    // silently.
    val fiche = remember(candidat.fichier) { app.locaux.fiche(candidat.fichier) } ?: return

    Column(
        verticalArrangement = Arrangement.spacedBy(2.dp),
        modifier = Modifier
            .fillMaxWidth()
            .testTag("candidat-${candidat.fichier}"),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(6.dp)),
            ) {
                // The thumbnail gets the record's library form along with the artist and title
                // pair, clipped to the 44 dp rounded box above.
                VignetteFichier(
                    fiche.biblio(),
                    Modifier.fillMaxSize(),
                    true,
                    fiche.artiste to fiche.titre,
                )
            }
            Column(modifier = Modifier.weight(1f)) {
                // When title and artist yield an empty label, the cleaned file name is shown
                // instead.
                val intitule = AssociationLisible.titreArtiste(fiche.titre, fiche.artiste).ifEmpty {
                    NettoyageFichiers.libelle(fiche.nom)
                }
                Text(
                    intitule,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // The detail line combines the file's duration, the gap in milliseconds carried by
                // the presentation, and the folder.
                Text(
                    AssociationLisible.detailCandidat(fiche.dureeMs, candidat.presentation.ecartMs, fiche.dossier),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        // Même pastille et même raison que la ligne « À associer » : quelle est la
        // confiance derrière cette proposition, et pourquoi.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // The reason is allowed three lines here, against one in the main row, because the
            // sheet has room.
            PastilleNiveau(candidat.niveau)
            Text(
                candidat.presentation.raison,
                style = MaterialTheme.typography.bodySmall, maxLines = 3, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.End),
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth(),
        ) {
            BoutonsEcoute(candidat.fichier)
            OutlinedButton(
                onClick = onEcarter,
                contentPadding = ButtonDefaults.TextButtonContentPadding,
            ) {
                Text("Écarter")
            }
            Button(onChoisir, contentPadding = ButtonDefaults.TextButtonContentPadding, modifier = Modifier.semantics { contentDescription = "C'est celui-là : ${fiche.nom}" }) {
                Text("Choisir")
            }
        }
    }
}

// Une paire couleur de fond / couleur de texte par niveau de confiance.
@Composable
fun PastilleNiveau(n: Niveau) {
    // The `when` has no `else`, so these three branches cover every `Niveau`. PEUT_ETRE borrows
    // the error container colours to mark the weakest match.
    val (fond, texte) = when (n) {
        Niveau.SUR -> MaterialTheme.colorScheme.primary to MaterialTheme.colorScheme.onPrimary
        Niveau.PROBABLE -> MaterialTheme.colorScheme.secondaryContainer to MaterialTheme.colorScheme.onSecondaryContainer
        Niveau.PEUT_ETRE -> MaterialTheme.colorScheme.errorContainer to MaterialTheme.colorScheme.onErrorContainer
    }
    // `RoundedCornerShape(50)` means 50 percent corners, which draws a pill, and the test tag uses
    // the level's code.
    Text(
        n.libelle,
        style = MaterialTheme.typography.labelSmall,
        maxLines = 1,
        modifier = Modifier
            .background(fond, RoundedCornerShape(50))
            .padding(horizontal = 6.dp, vertical = 1.dp)
            .testTag("niveau-${n.code}"),
        color = texte,
    )
}

// Bandeau d'annulation : se ferme seul au bout de 10 secondes, ou après « Annuler ».
@Composable
fun BandeauAnnulable(
    a: Pair<String, () -> Unit>?,
    modifier: Modifier = Modifier,
    fermer: () -> Unit,
) {
    // The effect is keyed on the pair itself. A new message restarts the full 10 000 ms wait, so a
    // banner replaced after 8 s still stays 10 s. A change to null cancels the pending close.
    LaunchedEffect(a) {
        if (a != null) {
            delay(10_000)
            fermer()
        }
    }
    // The effect is declared before this early return, so it is still started or cancelled when
    // the banner is hidden.
    if (a == null) return
    // The pair holds the message to show and the undo action to run.
    val (message, annuler) = a
    Card(
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.inverseSurface),
        elevation = CardDefaults.cardElevation(defaultElevation = 6.dp),
        modifier = modifier
            .fillMaxWidth()
            .testTag("bandeau-annuler"),
    ) {
        Row(modifier = Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                message,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.inverseOnSurface,
                modifier = Modifier.weight(1f),
            )
            // Undo runs first, then the banner is closed by the same callback the timer would have
            // used.
            TextButton(
                onClick = {
                    annuler()
                    fermer()
                },
                modifier = Modifier.testTag("annuler-associer"),
            ) { Text("Annuler") }
        }
    }
}

// Arrête l'extrait en cours puis associe le candidat, choix confirmé par l'utilisateur.
fun choisirCandidat(
    app: RadiosApp,
    artiste: String, titre: String,
    c: CandidatsAssociation.Candidat,
): AssociationLocale {
    // The preview is stopped before associating, so no extract keeps playing once the choice is
    // made. The candidate's suggestion is what gets recorded, and the association result is
    // returned to the caller.
    LecteurExtrait.arreter()
    return app.etatTitres.associer(
        artiste, titre,
        c.suggestion,
        true,
    )
}
