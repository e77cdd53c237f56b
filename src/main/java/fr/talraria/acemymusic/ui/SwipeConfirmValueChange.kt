/*
 * Accepts or refuses a swipe-to-dismiss state change for one queue entry, removing the entry as a
 * side effect.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.material3.SwipeToDismissBoxValue

/** Retire une entrée si le balayage l'emporte (≠ Settled). */
private class SwipeConfirmValueChange(
    private val retirer: (EntreeFile) -> Unit,
    private val fichier: EntreeFile,
) : (SwipeToDismissBoxValue) -> Boolean {
    /**
     * Any target other than Settled, in either direction, removes the entry and returns true.
     * Settled returns false.
     */
    override fun invoke(v: SwipeToDismissBoxValue): Boolean {
        val oui = v != SwipeToDismissBoxValue.Settled
        if (oui) retirer(fichier)
        return oui
    }
}
