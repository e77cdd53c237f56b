/*
 * Callback that passes any list of ids unchanged to oublier, with the captured scope, selection,
 * preview list, fermer and app; OublierApercu does this for one preview.
 */
package fr.talraria.acemymusic.ui

import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.donnees.DepotEcritureTagsConnus
import kotlinx.coroutines.CoroutineScope

private class OublierTags(
    private val portee: CoroutineScope,
    private val selection: Selection<Long>,
    private val liste: List<DepotEcritureTagsConnus.Apercu>,
    private val fermer: () -> Unit,
    private val app: RadiosApp,
) : (List<Long>) -> Unit {
    override fun invoke(ids: List<Long>) {
        oublier(portee, selection, liste, fermer, app, ids)
    }

}
