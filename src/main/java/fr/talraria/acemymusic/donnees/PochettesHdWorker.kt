/*
 * Runs the HD cover search as a WorkManager job, either as a daily periodic job or as a one-off
 * manual request. `lancer` marks its request as manual through the input data, and `doWork` reads
 * that flag back. The search on `radios.pochettesHd` goes ahead only when the run is manual or the
 * automatic setting is on. The search is time-boxed, and any exception from scheduling or
 * searching is swallowed.
 */
package fr.talraria.acemymusic.donnees

import android.content.Context
import android.os.SystemClock
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import fr.talraria.acemymusic.getRadios
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.withContext

/**
 * Recherche en arrière-plan des pochettes HD, automatique si le réglage est actif
 * ou sur demande manuelle.
 */
class PochettesHdWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val radios = applicationContext.getRadios()
        val manuel = inputData.getBoolean(MANUEL, false)
        // The daily request carries no input data, so `MANUEL` reads as false there and that run
        // depends on the setting alone.
        if (!radios.reglages.pochettesHdAuto.value && !manuel) return Result.success()
        val debut = SystemClock.elapsedRealtime()
        // A failing search is swallowed and the worker still returns success, so WorkManager never
        // retries it.
        runCatching {
            // 8 min au plus par exécution
            val limite = debut + 8 * 60_000L
            // The predicate is checked by `chercher` and stops it once the worker is stopped or
            // the deadline passes; with `debut` = 1,000 ms, `limite` is 481,000 ms.
            withContext(PrioriteBasse) { radios.pochettesHd.chercher { !isStopped && SystemClock.elapsedRealtime() < limite } }
        }
        return Result.success()
    }

    companion object {
        private const val MANUEL = "manuel"

        /** Planifie une recherche quotidienne : réseau non facturé, en charge, batterie suffisante. */
        fun planifier(c: Context) {
            runCatching {
                val besoin = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.UNMETERED)
                    .setRequiresCharging(true)
                    .setRequiresBatteryNotLow(true)
                    .build()
                // KEEP leaves an already scheduled daily job untouched, so repeated calls do not
                // restart its period.
                WorkManager.getInstance(c).enqueueUniquePeriodicWork(
                    "pochettes-hd-jour",
                    ExistingPeriodicWorkPolicy.KEEP,
                    PeriodicWorkRequestBuilder<PochettesHdWorker>(1, TimeUnit.DAYS)
                        .setConstraints(besoin)
                        .build(),
                )
            }
        }

        /** Lance une recherche manuelle tout de suite, sur tout réseau connecté. */
        fun lancer(c: Context) {
            runCatching {
                // While a manual run under this name is pending or running, further calls are
                // ignored; the name differs from the daily job's, so the two can coexist.
                WorkManager.getInstance(c).enqueueUniqueWork(
                    "pochettes-hd",
                    ExistingWorkPolicy.KEEP,
                    OneTimeWorkRequestBuilder<PochettesHdWorker>()
                        .setConstraints(
                            Constraints.Builder()
                                .setRequiredNetworkType(NetworkType.CONNECTED)
                                .build(),
                        )
                        .setInputData(workDataOf(MANUEL to true))
                        .build(),
                )
            }
        }
    }
}
