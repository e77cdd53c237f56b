package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * Rangée d'actions-icône. [actions] est fourni dans l'ordre PRIORITÉ HAUTE → BASSE.
 * Les items ordinaires (`separee == false`) se dégradent par **nombre d'emplacements**
 * = `maxWidth / 48 dp` : s'ils tiennent tous et qu'il n'y a aucun item séparé, ils sont tous
 * posés en direct ; sinon on en pose `(emplacements - 1)` directs et on range le reste dans un « + ».
 * Les items **séparés** (`separee == true`) vont **toujours** dans le « + », après un trait,
 * mis en évidence via leur teinte.
 */
@Composable
fun RangeeActions(
    actions: List<ActionIcone>,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .testTag("rangee-actions"),
    ) {
        // Slots are 48 dp wide, the same size as each button. For example, 200 dp gives 4 slots.
        // coerceAtLeast(1) keeps at least one slot on very narrow widths, and that slot then goes
        // to the « + ».
        val emplacements = (maxWidth / 48.dp).toInt().coerceAtLeast(1)
        // Les séparés ne se logent jamais à plat : ils vont dans le « + » (après les directs).
        val (separees, normales) = actions.partition { it.separee }
        // Un emplacement est réservé au « + » dès qu'il doit apparaître.
        val largeAPlat = if (normales.size <= emplacements && separees.isEmpty()) normales
        else normales.take((emplacements - 1).coerceAtLeast(0))
        // This holds the ordinary items that did not fit, then every separated item. Example: 5
        // ordinary items and 4 slots give 3 direct buttons and 2 menu entries.
        val largePlus = normales.drop(largeAPlat.size) + separees

        // Rendu visible : directs + « + » s'il reste des items.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Direct buttons keep the caller's priority order.
            largeAPlat.forEach { BoutonIcone(it) }
            if (largePlus.isNotEmpty()) MenuPlus(largePlus)
        }
    }
}

/** Bouton de 48 dp (zone tactile) autour de l'icône. */
@Composable
fun BoutonIcone(a: ActionIcone) {
    // Libellé en infobulle au survol/appui long.
    TooltipBox(
        positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
        tooltip = { PlainTooltip { Text(a.libelle) } },
        state = rememberTooltipState(),
    ) {
        IconButton(
            onClick = a.onClick,
            modifier = Modifier.size(48.dp),
            enabled = a.actif,
        ) {
            // The label doubles as contentDescription because the button shows no text.
            Icon(
                painter = a.icone,
                contentDescription = a.libelle,
                tint = a.teinte ?: MaterialTheme.colorScheme.onSurface,
            )
        }
    }
}

/** « + » : repli des items hors emplacements, déployé en menu ;
 * séparateur avant tout item `separee` (avec sa teinte) — cf. [ActionIcone.separee]. */
@Composable
private fun MenuPlus(reste: List<ActionIcone>) {
    // État local du déroulé du menu.
    var ouvert by remember { mutableStateOf(false) }
    Box {
        // This is the same 48 dp as the direct buttons, so the « + » fits the slot reserved for
        // it.
        IconButton(onClick = { ouvert = true }, modifier = Modifier.size(48.dp)) {
            Icon(Icons.Filled.MoreVert, contentDescription = "Plus d'actions")
        }
        DropdownMenu(expanded = ouvert, onDismissRequest = { ouvert = false }) {
            reste.forEach { action ->
                if (action.separee) {
                    // Each separated item gets its own divider, so consecutive separated items are
                    // each preceded by a line.
                    HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
                }
                // Only separated items take their own tint. Other items, or a null teinte, fall
                // back to Color.Unspecified, so the text keeps the menu's default colour.
                val teinte = (if (action.separee) action.teinte else null) ?: Color.Unspecified
                // The menu closes before onClick runs, so it does not stay open while the action
                // executes.
                DropdownMenuItem(
                    text = { Text(action.libelle, color = teinte) },
                    onClick = {
                        ouvert = false
                        action.onClick()
                    },
                    leadingIcon = {
                        Icon(action.icone, contentDescription = null)
                    },
                    enabled = action.actif,
                )
            }
        }
    }
}
