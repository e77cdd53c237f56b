/*
 * Shows a screen titled "Ranger" whose only control is a back arrow in the top app bar, and that
 * arrow calls retour. The body is an empty Box.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Écran « Ranger » des stations, avec une barre supérieure et un bouton de retour.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EcranRanger(retour: () -> Unit) {
    // Scaffold passes the space taken by the top bar as marges, and the Box pads by it so its
    // content starts below the bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Ranger") },
                navigationIcon = {
                    IconButton(onClick = retour) {
                        // contentDescription gives screen readers the label "Retour" for the
                        // icon-only button.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour")
                    }
                },
            )
        },
    ) { marges ->
        Box(Modifier.padding(marges))
    }
}
