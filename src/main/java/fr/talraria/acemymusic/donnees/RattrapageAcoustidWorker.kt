package fr.talraria.acemymusic.donnees

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Rattrapage en arrière-plan des détections sans empreinte.
 *
 * Tant qu'un lot a traité quelque chose, le worker se re-planifie après un délai.
 * `ExistingWorkPolicy.KEEP` abandonne une planification en double.
 */
class RattrapageAcoustidWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    companion object {
        const val TACHE = "rattrapage-acoustid"
        private const val DELAI_LOT_S = 60L

        /**
         * Planifie le rattrapage en arrière-plan. [delaiS] règle le déclenchement :
         * 0 = aussitôt connecté, >0 = reprise après un délai (lot suivant d'un enchaînement).
         * [ExistingWorkPolicy.KEEP] pour un déclenchement immédiat : inutile d'empiler deux
         * rattrapages ; un lot suivant (délai > 0) s'ajoute à la suite du travail en cours.
         */
        fun planifier(context: Context, delaiS: Long = 0) {
            // Fire-and-forget : si WorkManager est indisponible, ne jamais faire
            // tomber l'appelant.
            try {
                val requete = OneTimeWorkRequest.Builder(RattrapageAcoustidWorker::class.java)
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            // Ne vide pas la batterie : on laisse plutôt le
                            // rattrapage attendre un niveau correct.
                            .setRequiresBatteryNotLow(true)
                            .build()
                    )
                    .apply {
                        // A delay of 0 or less adds no delay, so the work runs as soon as the
                        // network and battery constraints are met.
                        if (delaiS > 0) setInitialDelay(Duration.ofSeconds(delaiS))
                    }
                    .build()
                WorkManager.getInstance(context)
                    .enqueueUniqueWork(
                        TACHE,
                        if (delaiS > 0) ExistingWorkPolicy.APPEND_OR_REPLACE else ExistingWorkPolicy.KEEP,
                        requete
                    )
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Always returns success, even when stopped or when nothing was processed, so WorkManager
     * never retries this work; the only follow-up is the planifier call below.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.Default + PrioriteBasse) {
        // Le rattrapage tourne à la priorité la plus basse : les détections live
        // et leurs empreintes doivent toujours passer devant.
        // The cast requires DepotEmpreintesAcoustid.de to return a DepotEmpreintesFichier; any
        // other implementation makes doWork throw.
        val depot = DepotEmpreintesAcoustid.de(applicationContext) as DepotEmpreintesFichier
        // The lambda lets rattraper check isStopped between items; the returned count is what
        // decides whether to chain another batch.
        val traites = depot.rattraper { isStopped }
        // Reprendre seulement si le dernier passage a traité quelque chose, que le
        // travail n'est pas arrêté et que la clé est disponible.
        if (traites > 0 && !isStopped && depot.cleDisponible()) {
            // A batch that processed nothing ends the chain until planifier is called again from
            // elsewhere.
            planifier(applicationContext, DELAI_LOT_S)
        }
        Result.success()
    }
}
