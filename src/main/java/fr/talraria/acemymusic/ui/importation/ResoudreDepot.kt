/*
 * Suspends until the repository has finished its resolution step.
 */
package fr.talraria.acemymusic.ui.importation

import fr.talraria.acemymusic.donnees.importation.DepotImport

public suspend fun resoudreDepot(depot: DepotImport) {
    depot.resoudre()
}
