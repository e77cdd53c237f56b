/*
 * Collects correction ids from a flow and starts annuler for each one in the given scope, passing
 * along the stored app, snackbar state, repository and helpers.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.material3.SnackbarHostState
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.donnees.DepotCorrections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/** Lance l'annulation de la correction pour chaque identifiant reçu. */
private class AnnulationCollecteur(
    private val portee: CoroutineScope,
    private val app: RadiosApp,
    private val barre: SnackbarHostState,
    private val depot: DepotCorrections,
    private val demande: DemandeEcriture,
    private val accord: AccordSysteme,
) : FlowCollector<Long> {
    override suspend fun emit(id: Long) {
        // Launching lets emit return at once, so several cancellations can overlap.
        portee.launch { annuler(app, barre, depot, demande, accord, id) }
    }
}
