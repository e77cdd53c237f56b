/*
 * Reads the Long set from `app.typesFichiers.longs()` on the IO dispatcher, suspending the caller
 * meanwhile.
 */
package fr.talraria.acemymusic.ui

import fr.talraria.acemymusic.RadiosApp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun chargerTypes(app: RadiosApp): Set<Long> =
    withContext(Dispatchers.IO) { app.typesFichiers.longs() }
