package fr.talraria.acemymusic.donnees

import android.content.Context
import android.os.SystemClock
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.coeur.CacheTempo
import fr.talraria.acemymusic.lecture.DemarrageLecture
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex

/**
 * Analyse différée des fichiers locaux, en priorité basse.
 * Un passage traite les fiches sans volume, les plus vues d'abord, jusqu'au plafond de temps ;
 * les mesures passent par [PassageMesuresCle]. Planifié en unique + périodique quotidien,
 * batterie non basse (+ en charge selon réglage).
 */
class AnalyseFichiersWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    companion object {
        /** Empêche deux passages simultanés. */
        private val verrou = Mutex()

        /** Plafond de durée d'un passage. */
        private const val BUDGET_MS = 8 * 60_000L
        /** Écriture partielle du cache tempo tous les N fichiers mesurés. */
        private const val PAS_ECRITURE = 20

        private fun contraintes(c: Context): Constraints = Constraints.Builder()
            .setRequiresBatteryNotLow(true)
            .setRequiresCharging(getRadios(c).reglages.analyseEnCharge.value)
            .build()

        /** Planifie analyse unique immédiate + périodique quotidien (KEEP, ou REPLACE/UPDATE si [remplacer]). */
        fun planifier(c: Context, remplacer: Boolean = false, suite: Boolean = false) {
            runCatching {
                val gestionnaire = WorkManager.getInstance(c)
                gestionnaire.enqueueUniqueWork(
                    "analyse-fichiers",
                    if (remplacer) ExistingWorkPolicy.REPLACE else if (suite) ExistingWorkPolicy.APPEND_OR_REPLACE else ExistingWorkPolicy.KEEP,
                    OneTimeWorkRequest.Builder(AnalyseFichiersWorker::class.java)
                        .setConstraints(contraintes(c)).build()
                )
                gestionnaire.enqueueUniquePeriodicWork(
                    "analyse-fichiers-jour",
                    if (remplacer) ExistingPeriodicWorkPolicy.UPDATE else ExistingPeriodicWorkPolicy.KEEP,
                    PeriodicWorkRequest.Builder(AnalyseFichiersWorker::class.java, 1, TimeUnit.DAYS)
                        .setConstraints(contraintes(c)).build()
                )
            }
        }
    }

    override suspend fun doWork(): Result {
        // Another pass already holds the lock, so this run returns success without waiting or
        // retrying; the running pass covers the same backlog.
        if (!verrou.tryLock()) return Result.success()
        return try {
            passage()
        } finally {
            verrou.unlock()
        }
    }

    private suspend fun passage(): Result = withContext(Dispatchers.Default + PrioriteBasse) {
        val radios = getRadios(applicationContext)
        val locaux = radios.locaux
        // The backlog is built from fiches.value below, so the fiches must be loaded before it is
        // read.
        locaux.pret() // fiches chargées avant le tri
        val fichierCache = File(applicationContext.filesDir, "tempo.json")
        // A missing or unreadable file passes null to CacheTempo.lire.
        var cache = CacheTempo.lire(runCatching { fichierCache.readText() }.getOrNull())
        // elapsedRealtime is monotonic, so clock changes do not shorten or stretch the budget of 8
        // × 60000 = 480000 ms.
        val limite = SystemClock.elapsedRealtime() + BUDGET_MS

        // Migration des mesures par clé puis complétion des fiches ; échecs ignorés.
        val mesures = radios.local.mesuresCle
        // Each step is wrapped on its own, so a failed migration still lets completion and the
        // measuring pass run.
        runCatching { mesures.migrer(locaux.fiches.value.values, cache, radios.durees.entrees()) }
        runCatching { mesures.completer(locaux.fiches.value.values) }

        // Backlog : fiches sans volume, priorité aux plus jouées.
        val backlog = locaux.fiches.value.values
            .filter { it.volumeLufs == null && it.dureeMs > 0L }
            .sortedByDescending { it.vu }
        var traites = 0

        val mesureur = MesureurFichiers(applicationContext)
        val passage = PassageMesuresCle(
            mesures = radios.local.mesuresParCle,
            majIndex = { fiche, m ->
                locaux.majAnalyse(
                    fiche.copy(
                        bpm = m.bpm,
                        bpmConfiance = m.confiance,
                        volumeLufs = m.lufs ?: Double.NaN,
                        gainDb = m.gainDb,
                        crete = m.crete,
                        sha256 = m.sha
                    )
                )
                traites++
                if (traites % PAS_ECRITURE == 0) ecrire(fichierCache, cache)
            },
            mesurer = { fiche ->
                val r = mesureur.mesurer(fiche, cache)
                if (r != null) cache = r.second
                r?.first
            }
        )
        passage.passer(backlog) {
            // Cède la priorité à la lecture ; arrêt si le worker est stoppé ou le budget dépassé.
            DemarrageLecture.priorite.ceder { isStopped }
            // Returning true stops the pass.
            isStopped || SystemClock.elapsedRealtime() > limite
        }
        ecrire(fichierCache, cache)
        // Fewer applied fiches than backlog entries means the stop condition cut the pass short.
        if (backlog.size > traites) planifier(applicationContext, suite = true) // reste du travail → relayer
        Result.success()
    }

    /** Écrit le cache dans un temporaire (nom complet + .tmp) puis le renomme. */
    private fun ecrire(f: File, c: CacheTempo): kotlin.Result<Boolean> = runCatching {
        // The temporary file sits in the same directory, so the rename replaces the target in one
        // step.
        val tmp = File(f.parentFile, f.name + ".tmp")
        tmp.writeText(c.ecrire())
        tmp.renameTo(f)
    }
}
