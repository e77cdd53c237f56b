/*
 * Draws the action buttons for one radio inside a flow row. Renaming only raises the shared
 * renommer flag. Deletion removes the radio through app.maRadios and points the shared selection
 * back at radio "1".
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.ConfigMaRadio

private class EcranMaRadioActions(
    private val cfg: ConfigMaRadio,
    private val app: RadiosApp,
    private val choisie: MutableState<String>,
    private val renommer: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        TextButton(onClick = { renommer.value = true }) { Text("Renommer") }
        // The default radio (id "1") cannot be deleted
        if (cfg.id != "1") {
            // The selection is reset after removal so that choisie never keeps the id of a deleted
            // radio. "1" is always present because it is never offered for deletion.
            TextButton(
                onClick = {
                    app.maRadios.supprimer(cfg.id)
                    choisie.value = "1"
                },
            ) { Text("Supprimer") }
        }
        BoutonTrouverFichiers()
    }
}
