/*
 * Callback that passes one preview's id to selection.basculer each time it is invoked.
 */
package fr.talraria.acemymusic.ui

import fr.talraria.acemymusic.donnees.DepotEcritureTagsConnus

internal class BasculerApercu(
    private val selection: Selection<Long>,
    private val apercu: DepotEcritureTagsConnus.Apercu,
) : () -> Unit {
    override fun invoke() {
        selection.basculer(apercu.id)
    }

}
