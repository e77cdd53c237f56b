/*
 * Renders one file row of the grid. It reads the shared view state and the duplicate-analysis
 * state to decide whether the row gets a best-copy mark, then passes the record, the mark and the
 * selection to LigneFichier.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import fr.talraria.acemymusic.coeur.FicheBiblio
import fr.talraria.acemymusic.coeur.menage.AnalyseDoublons

/**
 * Ligne d'un fichier dans la grille ; en vue des doublons, le meilleur
 * exemplaire de chaque groupe est marqué.
 */
internal class LigneBibliothequeItem(
    private val items: List<*>,
    private val choix: SelectionFichiers,
    private val vue: MutableState<VueBibliotheque>,
    private val doublons: State<AnalyseDoublons?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope, index: Int
    ) {
        // Items reached here must be FicheBiblio records; any other element fails the cast.
        val f = items[index] as FicheBiblio
        // The mark needs both the DOUBLONS view and an analysis whose `meilleurs` holds this id; a
        // null analysis or null `meilleurs` leaves the mark null.
        val marque =
            if (vue.value == VueBibliotheque.DOUBLONS && (doublons.value?.meilleurs?.contains(f.id) == true)
            ) "★ meilleur" else null
        LigneFichier(
            f,
            marque,
            choix
        )
    }

}
