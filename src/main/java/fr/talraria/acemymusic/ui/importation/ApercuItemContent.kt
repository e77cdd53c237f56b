/*
 * Renders one lazy-list entry as an export card. The item at the given index is cast to
 * ApercuExport, and the current services and cochees sets are read from shared state. Toggle
 * callbacks that write back to that same state are then handed to CarteExport.
 */
package fr.talraria.acemymusic.ui.importation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import fr.talraria.acemymusic.coeur.importation.ApercuExport

class ApercuItemContent(
    private val items: List<Any>,
    private val aimes: Set<String>,
    private val services: MutableState<Set<String>>,
    private val cochees: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Any item at this index that is not an ApercuExport throws ClassCastException.
        val apercu = items[index] as ApercuExport
        val choixServices = services.value
        val cocheesActuelles = cochees.value
        // Remembered per state object, so recompositions reuse the same callback.
        val surServices = remember(services, aimes) { OngletImporterServiceToggle(aimes, services) }
        val surCochees = remember(cochees) { OngletImporterCocheToggle(cochees) }
        CarteExport(
            apercu = apercu,
            choixServices = choixServices,
            cochees = cocheesActuelles,
            onServicesChange = surServices,
            onCocheesChange = surCochees,
        )
    }
}
