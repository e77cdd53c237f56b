/*
 * Suspending callback that takes a coroutine scope and returns the list of previews obtained from
 * depot.apercu().
 */
package fr.talraria.acemymusic.ui

import fr.talraria.acemymusic.donnees.DepotEcritureTagsConnus
import kotlinx.coroutines.CoroutineScope

private class ChargeApercus(
    private val depot: DepotEcritureTagsConnus,
) : suspend (CoroutineScope) -> List<DepotEcritureTagsConnus.Apercu> {
    override suspend fun invoke(
        scope: CoroutineScope,
    ): List<DepotEcritureTagsConnus.Apercu> =
        depot.apercu()

}
