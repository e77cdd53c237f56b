package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import fr.talraria.acemymusic.coeur.FichierAIdentifier
import fr.talraria.acemymusic.donnees.DepotCorrections
import fr.talraria.acemymusic.donnees.FichierIndexe

import kotlinx.coroutines.CoroutineScope

/**
 * One grid card for the file at index; shared state comes in through the constructor.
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
        val identifier = items[index]
        // Fichier sans fiche indexée : rien à afficher
        val fiche = fiches.value[identifier.id] ?: return
        // Keyed on fiche, so biblio() reruns only when that entry changes.
        val biblio = remember(fiche) { fiche.biblio() }
        val (titre, artiste) = biblio.identite
        // Unkeyed, so both flags persist when fiche changes in this composition slot.
        val enCours = remember { mutableStateOf(false) }
        val enCoursGrande = remember { mutableStateOf(false) }
        val cochee = fiche.id in choix.ids
        // The click lambda is kept until fiche or liste changes, so selectionnable gets a stable
        // instance.
        Card(modifier = Modifier.fillMaxWidth().testTag("a-identifier-${fiche.id}").selectionnable(choix, fiche.id, remember(fiche, liste) { { fiche.basculer(liste) } }), colors = couleurCochee(cochee)) {
            FichiersAIdentifierContenu(titre, artiste, fiche, identifier, liste, biblio, portee, depot, enCours, messages, enCoursGrande)
        }
    }
}
