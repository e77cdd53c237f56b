/*
 * Builds WorkerParameters by hand, so a worker can be constructed and run in a test without
 * WorkManager scheduling it.
 */
package fr.talraria.acemymusic.donnees

import android.content.Context
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.ProgressUpdater
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import kotlinx.coroutines.Dispatchers
import java.util.UUID
import java.util.concurrent.Executors

/** A worker's parameters, as WorkManager hands them, so that a worker runs here directly. */
object Travail {
    fun parametres(): WorkerParameters {
        // Each call makes a new single-thread executor, which serves both as the background
        // executor and as the task executor's thread.
        val executeur = Executors.newSingleThreadExecutor()
        // Random id, empty input, no tags, run counters at 0 and work on Dispatchers.IO; the
        // factory builds nothing, and progress and foreground updates return futures already
        // completed, so a worker awaiting them continues at once.
        return WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, executeur,
            Dispatchers.IO, WorkManagerTaskExecutor(executeur),
            object : WorkerFactory() {
                override fun createWorker(c: Context, n: String, p: WorkerParameters): ListenableWorker? = null
            },
            ProgressUpdater { _, _, _ -> SettableFuture.create<Void>().also { it.set(null) } },
            ForegroundUpdater { _, _, _ -> SettableFuture.create<Void>().also { it.set(null) } },
        )
    }
}
