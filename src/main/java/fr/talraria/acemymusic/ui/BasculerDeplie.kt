/*
 * Callback that passes a preview's id to selection.basculer while the selection is active, and
 * otherwise adds or removes that id in deplie.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.runtime.MutableState
import fr.talraria.acemymusic.donnees.DepotEcritureTagsConnus

internal class BasculerDeplie(
    private val selection: Selection<Long>,
    private val apercu: DepotEcritureTagsConnus.Apercu,
    private val deplie: MutableState<Set<Long>>,
) : () -> Unit {
    override fun invoke() {
        if (selection.active) {
            selection.basculer(apercu.id)
        } else {
            // A new set is assigned rather than changed in place, so the state's value changes.
            deplie.value = if (apercu.id in deplie.value) deplie.value - apercu.id else deplie.value + apercu.id
        }
    }

}
