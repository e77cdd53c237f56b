/*
 * Shows a brightness icon only while the shared EcranAllumeEtat.actif flow holds true, wrapped in
 * a TooltipBox so that a plain tooltip can give the explanation on demand.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BrightnessHigh
import androidx.compose.material3.Icon
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * Petit indicateur, affiché seulement quand [EcranAllumeEtat.actif] est vrai ; une bulle
 * l'explique.
 */
@Composable
fun IconeEcranAllume() {
    // The flow is collected only while the lifecycle is at least STARTED, and each change of value
    // recomposes this function.
    val actif by EcranAllumeEtat.actif.collectAsStateWithLifecycle()
    // Returning early emits nothing at all, so the icon takes no room in its parent while the
    // state is false.
    if (!actif) return
    TooltipBox(
        positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
        tooltip = { PlainTooltip { Text("L'écran reste forcément allumé par AceMyMusic") } },
        state = rememberTooltipState(),
    ) {
        // Color.Unspecified applies no tint, so the vector keeps its own colors instead of taking
        // the current content color.
        Icon(
            imageVector = Icons.Filled.BrightnessHigh,
            contentDescription = "Écran allumé",
            modifier = Modifier
                .padding(8.dp),
            tint = Color.Unspecified,
        )
    }
}
