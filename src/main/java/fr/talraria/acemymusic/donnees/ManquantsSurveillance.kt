package fr.talraria.acemymusic.donnees

import android.os.SystemClock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine

/**
 * Recalcule les titres manquants deux secondes après chaque changement de la
 * version ou de la liste des titres aimés ; un nouveau changement annule le calcul en cours.
 */
internal class ManquantsSurveillance(
    private val titres: DepotEtatTitres,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Nothing runs until both flows have emitted once; only the fact of a change matters, not
        // the values.
        combine(
            titres.version,
            titres.app.aimes.liste,
        ) { _, _ -> }
            .collectLatest {
                // Waiting inside collectLatest debounces: any change within these two seconds
                // cancels the wait, so a burst yields one computation.
                delay(2_000L)
                SystemClock.elapsedRealtime()
                try {
                    titres._manquants.value =
                        titres.calculerManquants()
                } catch (error: Throwable) {
                    // Les autres échecs sont ignorés ; seule l'annulation est propagée.
                    if (error is CancellationException) throw error
                }
            }
    }
}
