package fr.talraria.acemymusic.ui

import androidx.compose.material3.Checkbox
import androidx.compose.runtime.Composable

/**
 * The box follows ranger only, and clicks never change it here.
 */
private class PiedTaguerCheckboxRanger(
    private val ranger: Boolean,
) {
    // Case sans action propre : elle ne fait qu'afficher l'état.
    @get:Composable
    val Content: @Composable () -> Unit
        get() = {
            Checkbox(checked = ranger, onCheckedChange = null)
        }
}
