/*
 * Shows the button that imports the current selection. It is enabled only while aimes or cochees
 * is non-empty and no resolution is running, and a click launches importerDepot in the given
 * scope.
 */
package fr.talraria.acemymusic.ui.importation

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import fr.talraria.acemymusic.donnees.importation.DepotImport
import fr.talraria.acemymusic.donnees.importation.EtatImport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun SelectionButtonItem(
    aimes: Set<String>,
    portee: CoroutineScope,
    depot: DepotImport,
    cochees: MutableState<Set<String>>,
    e: State<EtatImport>,
) {
    // Reading these state values here makes the button recompose when cochees or the resolution
    // flag changes.
    val actif = (aimes.isNotEmpty() || cochees.value.isNotEmpty()) && !e.value.resolution.enCours
    // Remembered on its four inputs, so the click lambda is rebuilt only when one of them changes.
    val onClick = remember<() -> Unit>(portee, depot, aimes, cochees) {
        { portee.launch { importerDepot(depot, aimes, cochees) } }
    }
    Button(
        modifier = Modifier.testTag("import-importer-selection"),
        onClick = onClick,
        enabled = actif,
    ) {
        Text("Importer la sélection")
    }
}
