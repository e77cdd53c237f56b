/*
 * Draws CarteAVerifier as a grid item, passing the list of strings to check and the fermer
 * callback on unchanged.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

internal class FeuilleQuoiDeNeufVerification(
    private val verifier: List<String>,
    private val fermer: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        CarteAVerifier(verifier, fermer)
    }
}
