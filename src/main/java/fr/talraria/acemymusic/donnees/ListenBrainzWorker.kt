package fr.talraria.acemymusic.donnees

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import fr.talraria.acemymusic.coeur.ListenBrainz
import fr.talraria.acemymusic.getRadios
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Réveil périodique (toutes les 12 h, sur le Wi-Fi) qui envoie à ListenBrainz
 * les écoutes en file, selon la cadence de [ListenBrainz.FileEcoutes.aEnvoyer].
 */
class ListenBrainzWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val app = applicationContext.getRadios()
        // Sending off: nothing to do, and the wake-up is dropped.
        if (!app.reglages.listenBrainz.value) {
            planifier(applicationContext, false)
            return@withContext Result.success()
        }
        runCatching { app.listenBrainz.envoyer(false) }
        Result.success()
    }

    companion object {
        const val TACHE = "listenbrainz"

        /** Planifie le réveil si [actif], l'annule sinon. */
        fun planifier(c: Context, actif: Boolean) {
            // Any failure to reach WorkManager is ignored.
            runCatching {
                val wm = WorkManager.getInstance(c)
                if (!actif) {
                    wm.cancelUniqueWork(TACHE)
                    return
                }
                val requete = PeriodicWorkRequest.Builder(
                    ListenBrainzWorker::class.java, ListenBrainz.INTERVALLE_S, TimeUnit.SECONDS,
                ).setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.UNMETERED).build()
                ).build()
                wm.enqueueUniquePeriodicWork(TACHE, ExistingPeriodicWorkPolicy.KEEP, requete)
            }
        }
    }
}
