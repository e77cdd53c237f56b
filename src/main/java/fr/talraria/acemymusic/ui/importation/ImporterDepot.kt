/*
 * Suspends while the repository imports, passing aimes and the checked set as read once at call
 * time.
 */
package fr.talraria.acemymusic.ui.importation

import androidx.compose.runtime.MutableState
import fr.talraria.acemymusic.donnees.importation.DepotImport

public suspend fun importerDepot(
    depot: DepotImport,
    aimes: Set<String>,
    cochees: MutableState<Set<String>>,
) {
    depot.importer(aimes, cochees.value)
}
