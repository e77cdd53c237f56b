/*
 * Lays out the buttons of the post-correction snackbar: a next button when a following id exists,
 * then a button carrying the snackbar's own action label, if any.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

@Composable
internal fun BoutonsApresCorrection(
    suivant: Long?,
    annonce: State<ApresCorrection.Annonce?>,
    data: SnackbarData,
) {
    Row {
        if (suivant != null) {
            // It captures the series before clearing the shared announcement, falling back to an
            // empty list, then dismisses the bar and navigates to suivant.
            TextButton(
                onClick = {
                    val depuis = annonce.value?.serie ?: emptyList()
                    data.dismiss()
                    ApresCorrection.annonce.value = null
                    Navigation.corriger(suivant, serie = depuis)
                },
                modifier = Modifier.testTag("apres-correction-suivant"),
            ) {
                Text("Suivante →")
            }
        }
        val actionLabel = data.visuals.actionLabel
        // performAction makes the pending showSnackbar return ActionPerformed.
        if (actionLabel != null) {
            TextButton(
                onClick = { data.performAction() },
                modifier = Modifier.testTag("apres-correction-annuler"),
            ) {
                Text(actionLabel)
            }
        }
    }
}
