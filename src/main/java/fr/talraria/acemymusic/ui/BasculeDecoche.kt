package fr.talraria.acemymusic.ui

import androidx.compose.runtime.MutableState

/** Coche ou décoche une ligne : les lignes décochées sont retenues dans `decoches`. */
private class BasculeDecoche(
    private val ligne: LigneLot,
    private val decoches: MutableState<Set<Long>>,
) : (Boolean) -> Unit {
    /**
     * Unchecked ids are stored, so checking removes the id. A new set is assigned each time.
     */
    override fun invoke(coche: Boolean) {
        decoches.value = if (coche) {
            decoches.value - ligne.f.id
        } else {
            decoches.value + ligne.f.id
        }
    }
}
