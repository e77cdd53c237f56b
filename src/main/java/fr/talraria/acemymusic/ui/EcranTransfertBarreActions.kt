/*
 * Adds the Actualiser and Désappairer buttons to the top bar. Each button launches its
 * DepotTransfert call in the given scope, and both buttons read the shared EtatTransfert.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import fr.talraria.acemymusic.donnees.DepotTransfert
import fr.talraria.acemymusic.donnees.EtatTransfert
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Actions de la barre du haut, masquées pendant l'appairage. */
@Composable
internal fun RowScope.barreActions(
    portee: CoroutineScope,
    depot: DepotTransfert,
    e: State<EtatTransfert>,
) {
    // While appairer is true, nothing is emitted, so both buttons disappear.
    if (!e.value.appairer) {
        // Refresh is disabled while occupe is non-null. Its remembered lambda is rebuilt only when
        // the scope or the depot changes.
        TextButton(
            onClick = remember(portee, depot) { { portee.launch { depot.actualiser() } } },
            enabled = e.value.occupe == null,
        ) { Text(text = "Actualiser") }
        // This button has no enabled condition, so it stays clickable even during work.
        TextButton(
            onClick = remember(portee, depot) { { portee.launch { depot.oublier() } } },
        ) { Text(text = "Désappairer") }
    }
}
