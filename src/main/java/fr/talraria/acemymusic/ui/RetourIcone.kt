/*
 * Top-bar back arrow that calls retour when tapped.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/** Flèche de retour d'une barre du haut. */
@Composable
fun RetourIcone(retour: () -> Unit) {
    // The auto-mirrored icon flips in right-to-left layouts, and "Retour" is its content
    // description.
    IconButton(onClick = retour) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Retour") }
}
