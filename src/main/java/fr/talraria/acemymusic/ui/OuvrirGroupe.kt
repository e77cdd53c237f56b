/*
 * Callable that marks the named group as open by writing its name into the shared state.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.runtime.MutableState

internal class OuvrirGroupe(
    private val nom: String,
    private val ouvert: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        ouvert.value = nom
    }
}
