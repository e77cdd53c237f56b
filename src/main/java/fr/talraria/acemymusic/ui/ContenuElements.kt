/*
 * Draws one list row as a card for the element at a given index, and connects its gestures and
 * actions to shared UI state. A long press goes to BasculerApercu and a tap to BasculerDeplie,
 * both built from the same selection. The card colour follows whether the element's id is in
 * selection.ids. The body is LigneTagsConnus, which shows changes when the id is in the expanded
 * set and receives write and forget actions built from the constructor's states, scope, depot and
 * app.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.donnees.DepotEcritureTagsConnus
import kotlinx.coroutines.CoroutineScope

/**
 * Every input is fixed at construction, including occupe, so a changed busy flag is only seen by a
 * new instance.
 */
internal class ContenuElements(
    private val items: List<DepotEcritureTagsConnus.Apercu>,
    private val selection: Selection<Long>,
    private val deplie: MutableState<Set<Long>>,
    private val occupe: Boolean,
    private val portee: CoroutineScope,
    private val accord: AccordSysteme,
    private val app: RadiosApp,
    private val depot: DepotEcritureTagsConnus,
    private val liste: List<DepotEcritureTagsConnus.Apercu>,
    private val fermer: () -> Unit,
    private val bilan: MutableState<String?>,
    private val cible: MutableState<Int?>,
    private val avancement: MutableState<Int>,
    private val serie: MutableState<Long?>,
    private val dossiers: MutableState<Boolean>
) {
    @Suppress("ParameterNaming")
    @Composable
    operator fun LazyItemScope.invoke(index: Int)
    {
                    // index must be valid for items; an index out of range throws
                    // IndexOutOfBoundsException.
                    val apercu = items[index]
                    val enSelection = apercu.id in selection.ids
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .combinedClickable(
                                onLongClick = BasculerApercu(selection, apercu),
                                onClick = BasculerDeplie(selection, apercu, deplie),
                            ),
                        colors = CardDefaults.cardColors(
                            containerColor = if (enSelection) {
                                // Selected cards use primaryContainer and others use
                                // surfaceVariant; here the selection changes only the colour.
                                MaterialTheme.colorScheme.primaryContainer
                            } else {
                                MaterialTheme.colorScheme.surfaceVariant
                            },
                        ),
                    ) {
                        // Reading deplie.value during composition ties this row to that state, so
                        // changing the expanded set redraws it; the row is active only while
                        // occupe is false.
                        LigneTagsConnus(
                            apercu = apercu,
                            voirChangements = apercu.id in deplie.value,
                            actif = !occupe,
                            onEcrire = EcrireApercu(
                                apercu,
                                occupe,
                                portee,
                                depot,
                                app,
                                selection,
                                accord,
                                bilan,
                                cible,
                                avancement,
                                serie
                            ),
                            onOublier = OublierApercu(
                                apercu, portee,
                                selection, liste, fermer,
                                app
                            ),
                            onAutoriser = { dossiers.value = true },
                        )
                    }

    }
}
