/*
 * Shows an OK button that dismisses the given snackbar.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/** Bouton qui ferme la barre. */
@Composable
internal fun BoutonFermer(data: SnackbarData) =
    TextButton(onClick = { data.dismiss() }) {
        // Dismissing makes the pending showSnackbar return Dismissed.
        Text("OK")
    }
