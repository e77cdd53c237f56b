/*
 * Renders the dismiss button, which always calls `fermer` but reads "Fermer" once `fait` is true
 * and "Annuler" before that.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun DialogueSignalerPochetteFermer(
    fait: MutableState<Boolean>,
    fermer: () -> Unit,
) {
    TextButton(onClick = fermer) {
        Text(if (fait.value) "Fermer" else "Annuler")
    }
}
