/*
 * Runs the exclusions write on the IO dispatcher and suspends the caller until it finishes.
 */
package fr.talraria.acemymusic.donnees

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Réécrit les exclusions. */
internal suspend fun StockPochettes.reecrireExclusions() {
    withContext(Dispatchers.IO) {
        ecrireExclusions()
    }
}
