package fr.talraria.acemymusic.ui

import androidx.compose.runtime.MutableState
import fr.talraria.acemymusic.donnees.DepotEcritureTagsConnus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Lit les aperçus du dépôt hors du fil principal, puis les publie dans l'état. */
internal class ChargementApercus(
    private val depot: DepotEcritureTagsConnus,
    private val apercu: MutableState<List<DepotEcritureTagsConnus.Apercu>>
) {
    suspend operator fun invoke(portee: CoroutineScope) {
        // The read runs on Dispatchers.Default. The state is written on the caller's context once
        // the read returns, and keeps its old value if the read throws.
        apercu.value = withContext(Dispatchers.Default) { depot.apercu() }
    }
}
