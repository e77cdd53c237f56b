package fr.talraria.acemymusic.donnees

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Réécrit la liste des titres sans pochette. */
internal suspend fun StockPochettes.revenirAuto() {
    // Switches to the IO dispatcher; callers may suspend from any thread.
    withContext(Dispatchers.IO) {
        ecrireSansPochette()
    }
}
