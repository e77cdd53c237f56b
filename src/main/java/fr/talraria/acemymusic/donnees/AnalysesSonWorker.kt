package fr.talraria.acemymusic.donnees

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import fr.talraria.acemymusic.coeur.AnalyseSon
import fr.talraria.acemymusic.coeur.FinPrudente
import fr.talraria.acemymusic.coeur.PassagesParles
import fr.talraria.acemymusic.coeur.Tempo
import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.lecture.DecodeurAudio
import fr.talraria.acemymusic.lecture.DemarrageLecture
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * Rattrapage en arrière-plan : analyse le son des titres locaux indexés
 * (tempo, volume, fin), puis, si le réglage est actif, leurs passages parlés.
 */
class AnalysesSonWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // The mutex lives in the companion, so every instance in the process shares it. A second
        // run reports success without doing work and leaves replanning to the run already in
        // progress.
        if (!verrou.tryLock()) return Result.success() // une analyse tourne déjà
        return try {
            passage()
        } finally {
            verrou.unlock()
        }
    }

    private suspend fun passage(): Result = withContext(Dispatchers.IO + PrioriteBasse) {
        // Priorité d'arrière-plan pour ne pas gêner la lecture.
        val app = applicationContext.getRadios()
        app.locaux.pret()
        val cibles = app.locaux.fiches.value.values
            .filter { it.cleAudio != null && it.dureeMs > 0 }
            .sortedByDescending { it.vu } // les plus récemment vus d'abord
            .map {
                // The filter above guarantees cleAudio is non-null. A NaN loudness becomes null,
                // meaning unknown.
                FichierAAnalyser(
                    it.cleAudio!!, it.uri, it.dureeMs, it.bpm, it.bpmConfiance,
                    it.volumeLufs?.takeUnless { v -> v.isNaN() }, it.crete
                )
            }
        val passage = PassageAnalysesSon(
            app.local.analysesSon,
            { decoder(applicationContext, it) },
            null,
            horlogeMs = { SystemClock.elapsedRealtime() }
        )
        // Cède la main au démarrage d'une lecture ; s'arrête si le travail est stoppé.
        val arret = {
            DemarrageLecture.priorite.ceder { isStopped }
            isStopped
        }
        // Start of the single 8-minute envelope shared by both analyses.
        val depart = SystemClock.elapsedRealtime()
        val passageSon = passage.analyser(cibles, DUREE_MAX_MS, arret)

        // Puis les passages parlés, sur le temps restant de la même enveloppe.
        val resPassages = if (
            !isStopped && app.reglages.enchainement.value.passagesParles
        ) {
            val passuParles = PassagePassagesParles(
                depot = app.local.passagesParles,
                decoder = { DecodagePassagesParles.decoder(applicationContext, it) },
                horlogeMs = { SystemClock.elapsedRealtime() }
            )
            passuParles.examiner(
                cibles,
                (DUREE_MAX_MS - (SystemClock.elapsedRealtime() - depart)).coerceAtLeast(0),
                arret
            )
        } else BilanPassagesParles()

        // Bilan du dernier passage.
        applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putInt("decodes", passageSon.decodes)
            .putInt("recus_site", passageSon.recusSite)
            .putInt("requetes_site", passageSon.requetesSite)
            .putInt("reste", passageSon.reste)
            .putLong("ms", passageSon.ms)
            .putLong("le", System.currentTimeMillis() / 1000)
            .apply()

        // Il reste du travail et le passage a avancé : on se replanifie.
        val restePassagesParles = resPassages.resteAnalyser > 0 && resPassages.examines > 0
        // Failed decodes count as progress. A pass that neither decoded nor failed anything is not
        // replanned, so a backlog that cannot advance does not loop forever.
        if ((passageSon.reste > 0 && passageSon.decodes + passageSon.echecs > 0) || restePassagesParles) {
            if (!isStopped) planifier(applicationContext, ExistingWorkPolicy.APPEND_OR_REPLACE)
        }
        Result.success()
    }

    companion object {
        private val verrou = Mutex()
        const val PREFS = "analyses-son"

        // Budget de temps d'un passage.
        const val DUREE_MAX_MS = 8 * 60_000L

        fun planifier(c: Context) {
            planifier(c, ExistingWorkPolicy.KEEP) // une passe suffit
        }

        /** Planifie le passage ; depuis le travail en cours, APPEND_OR_REPLACE le fait suivre. */
        private fun planifier(c: Context, politique: ExistingWorkPolicy) {
            // Any failure to enqueue is ignored.
            runCatching {
                // KEEP drops this request while a work with the same name is still unfinished.
                WorkManager.getInstance(c).enqueueUniqueWork(
                    "analyses-son", politique,
                    OneTimeWorkRequest.Builder(AnalysesSonWorker::class.java).setConstraints(
                        Constraints.Builder()
                            .setRequiresBatteryNotLow(true) // pas sur une batterie faible
                            // Selon le réglage d'analyse en charge.
                            .setRequiresCharging(
                                c.getRadios().reglages.analyseEnCharge.value)
                            .build()
                    ).build()
                )
            }
        }

        /** Analyse le son d'un titre à partir de trois extraits : début, milieu
         *  (tempo) et fin, puis corrige la fin d'après l'enveloppe de la fenêtre de fin. */
        fun decoder(c: Context, f: FichierAAnalyser): AnalyseSon.Resultat? {
            val uri = Uri.parse(f.uri)
            val durees = f.dureeMs / 1000.0
            val debut = extrait(c, uri, 0.0)
                ?: return null // fichier indécodable
            // Titre plus court que la fenêtre de fin : la fin est le début déjà décodé.
            val departFin = (durees - 30.0).coerceAtLeast(0.0)
            // A 200 s track gives an end window starting at 170 s; a track of 30 s or less gives
            // 0.
            val fin = if (departFin <= 0.0) debut
                      else extrait(c, uri, departFin) ?: return null
            // Unlike the start and end windows, a failed middle window does not abort the
            // analysis.
            val milieu = extrait(c, uri, Tempo.extrait(durees).first)
            // Spoken passages are taken from the windows already decoded, before the analysis, so
            // nothing is decoded twice.
            noterPassagesParles(c, f, debut, fin, departFin, durees)
            val brut = AnalyseSon.analyser(debut, milieu, fin, departFin, durees, f.bpm, f.confiance)
            val fenetreFin = AnalyseSon.enveloppe(fin, 11025)
            // The envelope step is converted to seconds at 11 025 Hz, so a step of 11 025 samples
            // is one second.
            val finVraie = FinPrudente.finVraie(
                fenetreFin, departFin, AnalyseSon.pasEchantillons().toDouble() / 11025
            )
            return FinPrudente.corriger(brut, finVraie)
        }

        /** Extrait 30 s à partir de [d] secondes, ramenées en mono à 11 025 Hz. */
        private fun extrait(contexte: Context, uri: Uri, d: Double) =
            DecodeurAudio.extrait(contexte, uri, d, 30.0)
                ?.let { Tempo.versMono11025(it.mono, 1, it.frequence) }

        /** Note les passages parlés détectés sur les fenêtres de début et de fin,
         *  si le réglage est actif. Les échecs sont ignorés. */
        private fun noterPassagesParles(
            contexte: Context, cible: FichierAAnalyser, debut: ShortArray, fin: ShortArray,
            departFin: Double, durees: Double
        ) {
            val app = contexte.getRadios()
            if (!app.reglages.enchainement.value.passagesParles) return
            runCatching {
                app.local.passagesParles.noter(
                    cible.cle,
                    PassagesParles.detecter(debut, fin, departFin, durees),
                    System.currentTimeMillis() / 1000
                )
            }
        }
    }
}
