/*
 * Draws the like heart: filled and tinted primary when aime is true, otherwise outlined and tinted
 * onSurfaceVariant.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
internal fun IconeAime(
    aime: Boolean,
) {
    val ico = if (aime) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder
    // The description names the change from the current state, not the state itself.
    val sd = if (aime) "Je n'aime plus ce titre" else "J'aime ce titre"
    val couleur =
        if (aime) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
    Icon(ico, sd, tint = couleur)
}
