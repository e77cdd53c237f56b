package fr.talraria.acemymusic.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.SuggestionsAssociation
import fr.talraria.acemymusic.donnees.FichierIndexe

/** Contenu de la liste : une ligne par `Pair<FichierIndexe, Suggestion>`, sans clé. */
internal class FeuilleAssocierListContent(
    val items: List<Pair<FichierIndexe, SuggestionsAssociation.Suggestion>>,
    val app: RadiosApp,
    val artiste: String,
    val titre: String,
    val fermer: () -> Unit,
    val proposer: MutableState<Boolean>,
    val associe: MutableState<Long>,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // One row renderer is built per invoke and shared by all rows. It holds the same list, so
        // index i shows items[i].
        val ligne = FeuilleAssocierItem(items, app, artiste, titre, fermer, proposer, associe)
        with(scope) {
            // With key = null, rows are identified only by position. Every row gets a null content
            // type from FeuilleAssocierSansType, so all rows count as one type.
            items(
                count = items.size,
                key = null,
                contentType = FeuilleAssocierContentTypeOf(FeuilleAssocierSansType, items),
                itemContent = { index -> ligne.invoke(this, index) },
            )
        }
    }
}
