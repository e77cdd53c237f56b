/*
 * Two buttons for the « À vérifier » card, meant to sit in a FlowRow. The main button passes its
 * click straight to the caller's commencer callback, and the text button only writes to the
 * ouverte state that the caller shares.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/** Actions de la carte « À vérifier » : lancer le parcours et marquer la carte comme ouverte. */
@Composable
internal fun FlowRowScope.CarteAVerifierActions(
    commencer: () -> Unit,
    ouverte: MutableState<Boolean>,
) {
    Button(
        modifier = Modifier.testTag("quoi-de-neuf-commencer"),
        content = { Text("Vérifier sur le téléphone") },
        onClick = commencer,
    )
    // This only sets the flag to true; nothing in this file sets it back to false.
    TextButton(onClick = { ouverte.value = true }, content = { Text("Détails") })
}
