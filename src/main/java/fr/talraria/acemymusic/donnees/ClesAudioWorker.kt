/*
 * Computes missing audio keys for indexed tracks as a WorkManager job, within a time budget per
 * run. doWork holds a process-wide mutex around passage, which runs the M4A key migration first,
 * then hashes tracks that still lack a key, most-listened first. It then records run statistics,
 * rereads the index, fills history keys and finishes the migration. If progress was made but work
 * remains, it re-enqueues itself; otherwise it schedules fingerprinting and audio analysis.
 */
package fr.talraria.acemymusic.donnees

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.coeur.CleAudio
import fr.talraria.acemymusic.lecture.DemarrageLecture
import java.io.FileNotFoundException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/** Passe de déduplication audio de fond. */
class ClesAudioWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // A second concurrent run returns success at once instead of waiting, so passes never
        // overlap.
        if (!verrou.tryLock()) return Result.success()
        try {
            return passage()
        } finally {
            // Unlocking in finally keeps the mutex from staying held after an exception or
            // cancellation.
            verrou.unlock()
        }
    }

    /** Garde-à-vous : laisse passer la lecture. */
    private fun cederALEcoute() = DemarrageLecture.priorite.ceder { isStopped }

    private suspend fun passage(): Result = withContext(Dispatchers.IO + PrioriteBasse) {
        val app = applicationContext.getRadios()
        val locale = app.locaux
        locale.pret()
        val t0 = SystemClock.elapsedRealtime()
        // One deadline bounds both the M4A migration and the hashing loop.
        val limite = t0 + DUREE_MAX_MS

        // Migration des clés M4A, bornée par la même limite de temps.
        val m4a = MigrationClesM4aEnFond(applicationContext, app)
        // The lambda returning true tells the migration to stop.
        val migrationM4a = m4a.passage {
            cederALEcoute()
            isStopped || SystemClock.elapsedRealtime() > limite
        }
        // A failure here is swallowed so hashing still runs.
        runCatching { migrationM4a.dresser() }

        val cibles = locale.fiches.value.values
            .filter { it.cleAudio == null }
            .sortedByDescending { it.vu } // les morceaux réellement écoutés d'abord
        var faits = 0
        var octets = 0L
        for (fiche in cibles) {
            cederALEcoute()
            // Checked after yielding, so a stop or timeout during the wait ends the loop before
            // another file is opened.
            if (isStopped || SystemClock.elapsedRealtime() > limite) break
            val uri = Uri.parse(fiche.uri)
            val cle = runCatching {
                CleAudio.cleEtSha(CleAudio.format(fiche.nom)) {
                    applicationContext.contentResolver.openInputStream(uri)
                        ?: throw FileNotFoundException(fiche.uri)
                }
            }.getOrNull() ?: continue // illisible : réessayé au prochain passage
            locale.majCle(fiche, cle.first, cle.second)
            // octets sums the indexed sizes, not bytes actually read.
            faits += 1; octets += fiche.taille
        }
        // With 50 targets and 20 hashed, "reste" is saved as 30.
        val ms = SystemClock.elapsedRealtime() - t0
        // Mesure: mini-tableau de bord de la passe en tâche de fond.
        applicationContext.getSharedPreferences("cles-audio", Context.MODE_PRIVATE).edit()
            .putInt("faits", faits)
            .putLong("ms", ms)
            .putLong("octets", octets)
            .putLong("le", System.currentTimeMillis() / 1000)
            .putInt("reste", cibles.size - faits)
            .apply()
        // The index is reread only when new keys exist and tracking by key is enabled.
        if (faits > 0 && locale.suivreParCle()) {
            // Relit l'index pour tenir compte des nouvelles clés.
            runCatching { locale.relire(dossiers = false) }
        }
        // Complète les clés manquantes de l'historique à partir des fiches indexées.
        runCatching {
            HistoriqueMaRadio.de(applicationContext)
                .completerCles { id -> locale.fiche(id)?.cleAudio }
        }

        val bilanM4a = m4a.executer(migrationM4a)

        // With 50 targets and 20 hashed, a continuation is queued; with 0 hashed, only unreadable
        // files remain, so the chain moves on instead of looping.
        when {
            ((cibles.size > faits && faits > 0) ||
                (bilanM4a != null && bilanM4a.reste > 0 && bilanM4a.progres)) &&
                !isStopped -> planifier(applicationContext, suite = true)
            // Plus rien à faire : reconnaissance acoustique puis analyse audio.
            !isStopped -> {
                DepotEmpreintesAcoustid.planifierBibliotheque(applicationContext)
                AnalysesSonWorker.planifier(applicationContext)
            }
        }
        Result.success()
    }

    companion object {
        /** Limite d'une passe (le relai la prolonge par une relance). */
        const val DUREE_MAX_MS = 8L * 60 * 1000
        /**
         * Lives in the companion so every worker instance in the process shares it.
         */
        private val verrou = Mutex()

        /**
         * The charging requirement is read from settings at each scheduling call.
         */
        private fun contraintes(c: Context) = Constraints.Builder()
            .setRequiresBatteryNotLow(true)
            .setRequiresCharging(c.getRadios().reglages.analyseEnCharge.value)
            .build()

        /**
         * KEEP leaves an already queued pass alone, while a continuation is appended after the
         * running one; enqueue errors are ignored.
         */
        fun planifier(c: Context, suite: Boolean = false) {
            runCatching {
                WorkManager.getInstance(c).enqueueUniqueWork(
                    NOM,
                    if (suite) ExistingWorkPolicy.APPEND_OR_REPLACE else ExistingWorkPolicy.KEEP,
                    OneTimeWorkRequestBuilder<ClesAudioWorker>().setConstraints(contraintes(c)).build(),
                )
            }
        }

        private const val NOM = "cles-audio"
    }
}
