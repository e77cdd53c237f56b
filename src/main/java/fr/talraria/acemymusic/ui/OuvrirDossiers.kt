/*
 * Callback that sets the dossiers flag to true each time it runs.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.runtime.MutableState

private class OuvrirDossiers(
    private val dossiers: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        dossiers.value = true
    }

}
