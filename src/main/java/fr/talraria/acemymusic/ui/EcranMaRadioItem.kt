/*
 * Renders one entry of the radio grid as a wrapping row holding a check box and a rename button,
 * spaced 8 dp across and 4 dp down. Both controls write into state shared with the rest of the
 * screen. The box is ticked only when this entry's id equals choisie, and tapping it stores that
 * id.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.ui.unit.dp

import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.ConfigMaRadio

private class EcranMaRadioItem(
    private val choisie: MutableState<String>,
    private val app: RadiosApp,
    private val configs: State<List<ConfigMaRadio>>,
    private val cfg: ConfigMaRadio,
    private val renommer: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        FlowRow(
            content = { EcranMaRadioFlowContent(choisie, app, configs, cfg, renommer) },
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        )
    }
}

/** Une radio de la liste : sa case de choix et son bouton « Renommer ». */
@Composable
private fun EcranMaRadioFlowContent(
    choisie: MutableState<String>,
    app: RadiosApp,
    configs: State<List<ConfigMaRadio>>,
    cfg: ConfigMaRadio,
    renommer: MutableState<Boolean>,
) {
    CaseACocher(cfg.nom, cfg.id == choisie.value) { choisie.value = cfg.id }
    // Selecting the entry in the same click makes choisie name this radio by the time anything
    // reacts to renommer turning true.
    OutlinedButton(onClick = { choisie.value = cfg.id; renommer.value = true }) { Text("Renommer") }
}
