/*
 * Shows, as one lazy-list item, the resolution block for the preview's items to resolve and its
 * videos, using the given repository.
 */
package fr.talraria.acemymusic.ui.importation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import fr.talraria.acemymusic.coeur.importation.Apercu
import fr.talraria.acemymusic.donnees.importation.DepotImport

@Composable
public fun LazyItemScope.ResolutionImport(depot: DepotImport, apercu: Apercu) {
    BlocResolution(depot, apercu.aResoudre, apercu.videos)
}
