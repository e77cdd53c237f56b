/*
 * Draws one grid cell for a file that still needs identifying. The class keeps the shared list,
 * selection, index map, coroutine scope, corrections repository and snackbar host, and its invoke
 * passes them down to FichiersAIdentifierContenu. Tapping the card or « Corriger » opens the
 * correction screen with the whole id list as the series. « Ignorer » gets a callback built by
 * IgnorerFichier from the scope, repository and snackbar host. The card's colours follow whether
 * the file's id is in the selection.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import fr.talraria.acemymusic.coeur.FicheBiblio

import fr.talraria.acemymusic.coeur.FichierAIdentifier
import fr.talraria.acemymusic.donnees.DepotCorrections
import fr.talraria.acemymusic.donnees.FichierIndexe

import kotlinx.coroutines.CoroutineScope

/**
 * Called once per grid cell, with the grid scope and the cell index.
 */
internal class FichiersAIdentifierGridItem(
    private val items: List<FichierAIdentifier>,
    private val choix: SelectionFichiers,
    private val liste: List<Long>,
    private val fiches: State<Map<Long, FichierIndexe>>,
    private val portee: CoroutineScope,
    private val depot: DepotCorrections,
    private val messages: SnackbarHostState,
) {
    @Composable
    operator fun invoke(page: LazyGridItemScope, index: Int) {
        // index must be within items, or this throws.
        val identifier = items[index]
        // Fichier sans fiche indexée : rien à afficher
        val fiche = fiches.value[identifier.id] ?: return
        // Keyed on fiche, so biblio() runs again only when a different indexed file arrives for
        // this cell.
        val biblio = remember(fiche) { fiche.biblio() }
        // Destructures the identity pair into title first, then artist.
        val (titre, artiste) = biblio.identite
        // Both flags are remembered per cell, so they survive recomposition of this card.
        val enCours = remember { mutableStateOf(false) }
        val enCoursGrande = remember { mutableStateOf(false) }
        // Reading choix.ids here makes the card recompose its colours when the selection changes.
        val cochee = fiche.id in choix.ids
        // The tap lambda is remembered on fiche and liste, so the same instance is passed while
        // neither changes.
        Card(modifier = Modifier.fillMaxWidth().testTag("a-identifier-${fiche.id}").selectionnable(choix, fiche.id, remember(fiche, liste) { { fiche.basculer(liste) } }), colors = couleurCochee(cochee)) {
            FichiersAIdentifierContenu(titre, artiste, fiche, identifier, liste, biblio, portee, depot, enCours, messages, enCoursGrande)
        }
    }
}

/** Toucher un fichier à identifier ouvre sa correction, avec [liste] comme série. */
private fun FichierIndexe.basculer(liste: List<Long>) = Navigation.corriger(id, serie = liste)

/**
 * La carte d'un fichier à identifier : sa vignette, son titre et son artiste, ses raisons (les
 * plus graves d'abord), puis « Corriger » et « Ignorer ».
 */
@Composable
internal fun FichiersAIdentifierContenu(
    titre: String,
    artiste: String,
    fiche: FichierIndexe,
    identifier: FichierAIdentifier,
    liste: List<Long>,
    biblio: FicheBiblio,
    portee: CoroutineScope,
    depot: DepotCorrections,
    enCours: MutableState<Boolean>,
    messages: SnackbarHostState,
    enCoursGrande: MutableState<Boolean>,
) {
    Row(
        Modifier.padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        VignetteFichier(biblio, Modifier.size(48.dp))
        // weight(1f) lets the text column take the width left beside the 48 dp thumbnail.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // A blank title falls back to the file name.
            Text(titre.ifBlank { fiche.nom }, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The artist line is left out entirely when the artist is blank.
            if (artiste.isNotBlank()) {
                Text(artiste, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Reasons are sorted by ParGraviteDecroissante and joined with a middle dot, so labels
            // A and B give "A · B".
            Text(
                identifier.raisons.sortedWith(ParGraviteDecroissante()).joinToString(" · ", transform = LibelleRaison),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.error,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Same action as tapping the card.
                TextButton(onClick = { fiche.basculer(liste) }) { Text("Corriger") }
                // IgnorerFichier builds the click handler, so the scope, repository and snackbar
                // host are captured now.
                TextButton(onClick = IgnorerFichier(portee, depot, fiche, messages)) { Text("Ignorer") }
            }
        }
    }
}
