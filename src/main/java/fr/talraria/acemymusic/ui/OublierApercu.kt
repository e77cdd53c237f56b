/*
 * Callback that hands a single preview's id, as a one-element list, to oublier along with the
 * captured scope, selection, preview list, fermer callback and app.
 */
package fr.talraria.acemymusic.ui

import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.donnees.DepotEcritureTagsConnus
import kotlinx.coroutines.CoroutineScope

internal class OublierApercu(
    private val apercu: DepotEcritureTagsConnus.Apercu,
    private val portee: CoroutineScope,
    private val selection: Selection<Long>,
    private val liste: List<DepotEcritureTagsConnus.Apercu>,
    private val fermer: () -> Unit,
    private val app: RadiosApp,
) : () -> Unit {
    override fun invoke() {
        val ids: List<Long> = listOf(apercu.id)
        oublier(portee, selection, liste, fermer, app, ids)
    }

}
