package fr.talraria.acemymusic.ui

import androidx.compose.material3.Checkbox
import androidx.compose.runtime.Composable

/**
 * The box follows pochette only, and clicks never change it here.
 */
private class PiedTaguerCheckboxPochette(
    private val pochette: Boolean,
) {
    // Case sans action propre : elle ne fait qu'afficher l'état.
    @get:Composable
    val Content: @Composable () -> Unit
        get() = {
            Checkbox(checked = pochette, onCheckedChange = null)
        }
}
