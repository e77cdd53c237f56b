package fr.talraria.acemymusic.ui

import androidx.compose.runtime.MutableState
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.donnees.DepotEcritureTagsConnus
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the screen state needed to write tags, so a list of ids can be passed in later.
 */
private class EcrireTags(
    private val occupe: Boolean,
    private val portee: CoroutineScope,
    private val depot: DepotEcritureTagsConnus,
    private val app: RadiosApp,
    private val selection: Selection<Long>,
    private val accord: AccordSysteme,
    private val bilan: MutableState<String?>,
    private val cible: MutableState<Int?>,
    private val avancement: MutableState<Int>,
    private val serie: MutableState<Long?>,
) : (List<Long>) -> Unit {
    override fun invoke(ids: List<Long>) {
        // occupe is a Boolean captured at construction, so later changes are not seen here.
        ecrire(occupe, portee, depot, app, selection, accord, bilan, cible, avancement, serie, ids)
    }

}
