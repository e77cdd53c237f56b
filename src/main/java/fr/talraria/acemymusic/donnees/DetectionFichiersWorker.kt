/*
 * Rereads the local track index in the background through WorkManager, every twelve hours and only
 * while the battery is not low. planifier builds the periodic request and enqueues it under one
 * unique name with the KEEP policy, so calling it again leaves an already scheduled job as it is;
 * each run of doWork then asks the locaux source from getRadios to relire.
 */
package fr.talraria.acemymusic.donnees

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import fr.talraria.acemymusic.getRadios
import java.util.concurrent.TimeUnit

/**
 * Relit périodiquement l'index des pistes locales pour détecter
 * les fichiers ajoutés ou supprimés.
 */
class DetectionFichiersWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // An exception from relire is caught here, and the run still reports success, so
        // WorkManager waits for the next period rather than retrying.
        runCatching { getRadios(applicationContext).locaux.relire() }
        return Result.success()
    }

    companion object {
        /** Planifie la vérification périodique (idempotent). */
        fun planifier(context: Context) {
            val requete = PeriodicWorkRequest.Builder(DetectionFichiersWorker::class.java, 12, TimeUnit.HOURS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiresBatteryNotLow(true)
                        .build(),
                )
                .build()
            runCatching {
                // Exceptions thrown while getting the WorkManager instance or enqueueing are
                // caught and ignored.
                WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                    "detection-fichiers",
                    ExistingPeriodicWorkPolicy.KEEP,
                    requete,
                )
            }
        }
    }
}
