/*
 * Draws the row for one list index, taking the file and its suggestion from items, and hands the
 * row a click action that calls associer with the sheet's fixed values and its state.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.SuggestionsAssociation
import fr.talraria.acemymusic.donnees.FichierIndexe

/** Ligne d'un fichier proposé, suivie d'un séparateur. */
internal class FeuilleAssocierItem(
    val items: List<Pair<FichierIndexe, SuggestionsAssociation.Suggestion>>,
    val app: RadiosApp,
    val artiste: String,
    val titre: String,
    val fermer: () -> Unit,
    val proposer: MutableState<Boolean>,
    val associe: MutableState<Long>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        // The index must lie within items, and FeuilleAssocierListContent passes count =
        // items.size, so every index it gives is in range.
        val (f, sug) = items[i]
        // The lambda reads proposer.value only when the row is clicked, so it passes the value
        // current at that moment, while associe is passed as the state holder itself.
        LigneFichierPropose(
            f, sug,
            { associer(app, artiste, titre, fermer, proposer.value, associe, f, sug) },
        )
        // Every row gets a divider, the last one included.
        HorizontalDivider()
    }
}
