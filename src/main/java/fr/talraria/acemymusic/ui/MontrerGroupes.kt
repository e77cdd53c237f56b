package fr.talraria.acemymusic.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Attend 300 ms avant de signaler que le calcul des groupes est en cours.
 */
internal class MontrerGroupes(private val calculGroupes: MutableState<Boolean>) {
    /**
     * If cancelled within 300 ms, the flag is never set.
     */
    suspend fun montrer() {
        delay(300)
        calculGroupes.value = true
    }
}
