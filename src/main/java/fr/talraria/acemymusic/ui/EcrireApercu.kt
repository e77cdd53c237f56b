/*
 * Callback for one preview: it wraps the preview's id in a one-element list and hands it to
 * ecrire, along with every captured state, scope and dependency.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.runtime.MutableState
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.donnees.DepotEcritureTagsConnus
import kotlinx.coroutines.CoroutineScope

internal class EcrireApercu(
    private val apercu: DepotEcritureTagsConnus.Apercu,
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
) : () -> Unit {
    override fun invoke() {
        val ids: List<Long> = listOf(apercu.id)
        // occupe is the value captured when this callback was built; if it was true, ecrire
        // returns at once and nothing is written.
        ecrire(occupe, portee, depot, app, selection, accord, bilan, cible, avancement, serie, ids)
    }

}
