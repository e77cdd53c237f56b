package fr.talraria.acemymusic.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

/** Signale le calcul de la liste après un court délai. */
private suspend fun montrer(calculListe: MutableState<Boolean>) {
    // The flag is set only if no cancellation comes within 300 ms.
    delay(300)
    calculListe.value = true
}
