/*
 * Builds lazy-grid item content for two kinds of list. The function maps an index to a full-width
 * Card with the broadcast's DiffusionDetail. The private class does the same for library files,
 * producing a LigneFichier row that shares one selection and a click action.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import fr.talraria.acemymusic.coeur.DiffusionHistorique
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import fr.talraria.acemymusic.coeur.DossiersBiblio
import fr.talraria.acemymusic.coeur.FicheBiblio

/** One full-width card per broadcast in the history grid. */
internal fun ItemsContent(items: List<DiffusionHistorique>): @Composable LazyGridItemScope.(Int) -> Unit = { index ->
    val historique = items[index]

    Card(
        modifier = Modifier
            .fillMaxWidth(),
        content = DiffusionDetail(historique),
    )
}

private class ItemsContent(
    private val items: List<FicheBiblio>,
    private val choix: SelectionFichiers,
    private val idsSelection: List<Long>,
    private val rangs: HashMap<Long, Int>,
    private val origineSelection: String,
    private val dossier: MutableState<String>
) {

    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val fiche = items[index]
        // Reading the state value during composition makes the row recompose when the root folder
        // changes.
        val dossierRacine = dossier.value
        // An empty relative path becomes null, so LigneFichier receives no detail line.
        val relatif = DossiersBiblio.relatif(fiche.dossier, dossierRacine).ifEmpty { null }
        // The click action is rebuilt only when one of these four keys changes. The root folder is
        // not among the keys.
        val actionClic = remember(idsSelection, rangs, fiche, origineSelection) {
            LectureAEcouter(idsSelection, rangs, fiche, origineSelection)
        }

        LigneFichier(
            f = fiche,
            detail = relatif,
            selection = choix,
            action = actionClic,
        )
    }
}
