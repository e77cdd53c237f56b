/*
 * Shows a proposed cover in a confirmation dialog that keeps no state of its own and reports the
 * user's choice only through the two callbacks. "Importer" calls choisir, while "Annuler", back or
 * a tap outside the dialog call retour. The caller owns the proposal and decides what each choice
 * does. Images load asynchronously through Coil into a square frame, with an optional caption
 * underneath.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * Aperçu d'une pochette candidate, avant application. La vignette s'affiche d'abord ;
 * la grande image, quand elle existe et diffère de la vignette, s'y superpose.
 */
@Composable
fun DialogueApercuPochette(p: PochetteProposee, choisir: () -> Unit, retour: () -> Unit) {
    AlertDialog(
        onDismissRequest = retour,
        modifier = Modifier.testTag("apercu-pochette"),
        confirmButton = {
            Button(choisir, Modifier.testTag("choisir-pochette")) {
                Text("Importer")
            }
        },
        dismissButton = { TextButton(retour) { Text("Annuler") } },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The square, rounded box clips both images to the same frame. ContentScale.Fit
                // letterboxes non-square covers inside it rather than cropping them.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1f)
                        .clip(RoundedCornerShape(8.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    AsyncImage(
                        model = p.vignette,
                        contentDescription = null,
                        modifier = Modifier.fillMaxWidth().aspectRatio(1f),
                        contentScale = ContentScale.Fit,
                    )
                    // Copying to a local lets the null check smart-cast grande for the comparison
                    // and the model.
                    val grande = p.grande
                    // Comparing with the thumbnail avoids loading the same model twice. Being
                    // declared later in the Box, the large image is drawn above the thumbnail.
                    if (grande != null && grande != p.vignette) {
                        AsyncImage(
                            model = grande,
                            contentDescription = p.legende,
                            modifier = Modifier.fillMaxWidth().aspectRatio(1f),
                            contentScale = ContentScale.Fit,
                        )
                    }
                }
                // A blank caption, whether empty or only whitespace, adds no Text, so spacedBy
                // inserts no extra gap under the image.
                if (p.legende.isNotBlank()) {
                    Text(
                        p.legende,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        },
    )
}
