/*
 * Keeps a per-track analysis cache in a JSON file in the app's files directory, keyed by track id,
 * and runs the audio analysis that fills it. Reads go through a lazily loaded in-memory map.
 * Writes take a mutex, replace that map and rewrite the file through a temporary copy. analyser
 * decodes three excerpts (start, end and middle) and derives bounds, tempo, intro end, outro
 * start, edge energies and first beat from them. A background worker waits for the local index,
 * analyses up to 8 pending tracks and requeues itself after 30 s while more remain.
 */
package fr.talraria.acemymusic.lecture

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
import fr.talraria.acemymusic.coeur.AnalyseMorceau
import fr.talraria.acemymusic.coeur.Enchainement
import fr.talraria.acemymusic.coeur.Morceau
import fr.talraria.acemymusic.coeur.PointsEnchainement
import fr.talraria.acemymusic.coeur.Tempo
import fr.talraria.acemymusic.donnees.PrioriteBasse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import java.io.File
import java.time.Duration

/**
 * Cache des analyses des morceaux locaux, conservé dans ma_radio_analyse.json
 * (clé = id du morceau).
 */
class AnalysesMaRadio(private val context: Context) {

    companion object {
        /**
         * Unique work name shared by planifier and planifierSuite, so all runs form a single
         * chain.
         */
        private const val TACHE = "analyse-ma-radio"

        const val BOUT_S = 20.0        // durée (s) des extraits de début et de fin

        /** Planifie l'analyse des morceaux inconnus, batterie non faible. */
        fun planifier(context: Context) {
            val requete = OneTimeWorkRequestBuilder<Travail>()
                .setConstraints(
                    Constraints.Builder()
                        .setRequiresBatteryNotLow(true)
                        .build()
                )
                .build()
            // KEEP ignores this request while a run with the same name is pending or running.
            WorkManager.getInstance(context).enqueueUniqueWork(TACHE, ExistingWorkPolicy.KEEP, requete)
        }
    }

    private val fichier = File(context.filesDir, "ma_radio_analyse.json")

    /** Sérialise les mises à jour du fichier d'analyse. */
    private val verrou = Mutex()
    /**
     * ignoreUnknownKeys lets entries carrying extra fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val ser = MapSerializer(String.serializer(), AnalyseMorceau.serializer())

    @Volatile private var cache: Map<String, AnalyseMorceau>? = null

    /**
     * A missing or unparsable file yields an empty map, and that map is cached as well, so the
     * file is read at most once until noter replaces the cache.
     */
    private fun charger(): Map<String, AnalyseMorceau> = cache ?: runCatching {
        json.decodeFromString(ser, fichier.readText())
    }.getOrDefault(emptyMap()).also { cache = it }

    /** Analyse valide (v 2, même taille et même date de modification), null sinon. */
    fun de(m: Morceau): AnalyseMorceau? = charger()[m.id.toString()]?.takeIf {
        // Example: an entry written when the file was 5 000 000 bytes is rejected once the file
        // has a different size, which sends the track back to aAnalyser.
        it.v == 2 && it.taille == m.taille && it.modifie == m.modifie
    }

    fun aAnalyser(l: List<Morceau>): List<Morceau> =
        l.filter { de(it) == null }

    /** Enregistre l'analyse du morceau et réécrit le fichier ; true si le remplacement a réussi. */
    suspend fun noter(m: Morceau, a: AnalyseMorceau): Boolean = verrou.withLock {
        // Copies the current map and adds or overwrites this track's entry. The cache is set
        // before the disk write, so de sees the new value right away.
        val entree = charger().toMutableMap().apply { put(m.id.toString(), a) }
        cache = entree
        withContext(Dispatchers.IO) {
            val tmp = File(fichier.parentFile, "ma_radio_analyse.json.tmp")
            tmp.writeText(json.encodeToString(ser, entree))
            // The JSON is written to a temporary file in the same directory, then moved over the
            // real one instead of rewriting it in place. This rename result is what noter returns.
            tmp.renameTo(fichier)
        }
    }

    /**
     * Analyse complète d'un morceau local : bornes utiles, bpm (connu sinon détecté sur 30 s au milieu),
     * fin d'intro, début d'outro, énergies d'entrée et de sortie, premier temps.
     */
    fun analyser(uri: Uri, m: Morceau, bpmConnu: Double? = null): AnalyseMorceau {
        // Duration in seconds, or null when dureeMs is zero or negative. For example, 215000 ms
        // gives 215.0.
        val duree = m.dureeMs.takeIf { it > 0 }?.let { it / 1000.0 }

        val tete = DecodeurAudio.extrait(context, uri, 0.0, BOUT_S)
        // Leading silence in seconds, or 0.0 if the start excerpt cannot be decoded.
        val debutUtile = tete?.let { Enchainement.silenceDebut(it.mono, it.frequence) } ?: 0.0

        var finUtile: Double? = null
        var debutQueue = 0.0
        // The end excerpt is decoded only when the duration is known and longer than 20 s. With
        // 215 s, it starts at 195 s.
        val queue = if (duree != null && duree > BOUT_S) {
            debutQueue = maxOf(0.0, duree - BOUT_S)
            DecodeurAudio.extrait(context, uri, debutQueue, BOUT_S)
        } else null
        if (queue != null) {
            val silenceFin = Enchainement.silenceFin(queue.mono, queue.frequence)
            // Absolute time at the end of the decoded excerpt: 195 + 882000 samples / 44100 Hz =
            // 215 s. With 1.234 s of trailing silence, finUtile = 213.766, rounded to 213.77.
            val zeroAbsolu = debutQueue + queue.mono.size.toDouble() / queue.frequence
            if (silenceFin != null && silenceFin > 0) finUtile = Math.round((zeroAbsolu - silenceFin) * 100) / 100.0
        }
        val (debut, fin) = Enchainement.bornes(debutUtile, finUtile, duree)

        // Start of the 30 s middle excerpt, clamped to 0..30 s, with an unknown duration treated
        // as 60 s. 215 s gives 92.5, capped to 30. 40 s gives 5. 20 s gives 0.
        val milieuPos = minOf(30.0, maxOf(0.0, ((duree ?: 60.0) - 30.0) / 2))
        val milieu = DecodeurAudio.extrait(context, uri, milieuPos, 30.0)
        val pcmBeat = milieu?.let { Tempo.versMono11025(it.mono, 1, it.frequence) }

        // A known bpm takes precedence, and detection runs only without one.
        val bpm = bpmConnu ?: pcmBeat?.let { Tempo.analyser(it)?.bpm }
        // Reference level of the track body. Intro, outro and energy values all depend on it and
        // stay null if the middle excerpt fails to decode.
        val fondCorps = milieu?.let {
            PointsEnchainement.corps(PointsEnchainement.niveaux(it.mono, it.frequence))
        }
        var entreeEnergie: Double? = null; var finIntro: Double? = null
        var sortieEnergie: Double? = null; var debutOutro: Double? = null
        if (fondCorps != null) {
            if (tete != null) {
                val niveauxTete = PointsEnchainement.niveaux(tete.mono, tete.frequence)
                // The intro end is never placed before the useful start.
                finIntro = maxOf(debut, PointsEnchainement.finIntro(niveauxTete, fondCorps))
                entreeEnergie = PointsEnchainement.energie(niveauxTete, fondCorps, debut, debut + 8)
            }
            if (queue != null) {
                // niveaux mesurés par pas de 0,1 s depuis le début de l'extrait de fin
                val niveauxQueue = PointsEnchainement.niveaux(queue.mono, queue.frequence)
                // Without a useful end, the end of the measured levels is used instead. For
                // example, 200 steps put it at 195 + 20 = 215 s.
                val finAudio = fin ?: (debutQueue + niveauxQueue.size * 0.1)
                val finRelative = finAudio - debutQueue
                // Keeps only the levels up to the useful end: 213.77 − 195 = 18.77 s gives 187
                // steps, clamped to the array size.
                val niveauxFin = niveauxQueue.copyOf((finRelative / 0.1).toInt().coerceIn(0, niveauxQueue.size))
                // The outro start is relative to the excerpt. It is shifted to track time and
                // rounded to 0.1 s.
                debutOutro = PointsEnchainement.debutOutro(niveauxFin, fondCorps)
                    ?.let { Math.round((debutQueue + it) * 10) / 10.0 }
                // Energy over the last 8 s before the useful end, with the start clamped at 0.
                sortieEnergie = PointsEnchainement.energie(niveauxFin, fondCorps, maxOf(0.0, finRelative - 8), finRelative)
            }
        }
        // Needs both a bpm and the decoded middle, so a known bpm alone still gives null.
        val premierT = if (bpm != null && pcmBeat != null)
            PointsEnchainement.premierTemps(pcmBeat, bpm, milieuPos) else null

        // Size and modification date are stored so de can later detect a changed file.
        return AnalyseMorceau(
            m.taille, m.modifie,
            debut = debut, fin = fin,
            duree = duree, bpm = bpm,
            finIntro = finIntro, debutOutro = debutOutro,
            energieDebut = entreeEnergie, energieFin = sortieEnergie,
            premierTemps = premierT,
        )
    }

    /** Analyse les morceaux par lots de 8 et se replanifie s'il en reste. */
    class Travail(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
        /**
         * Runs on the Default dispatcher with the PrioriteBasse context element added.
         */
        override suspend fun doWork(): Result = withContext(Dispatchers.Default + PrioriteBasse) {
            val app = applicationContext.getRadios()
            val radio = app.analyses
            // Attendre que l'index local soit prêt
            app.locaux.pret()
            // The pending list is computed once per run, after the index is ready.
            val aFaire = radio.aAnalyser(app.musique.morceaux.value)

            JournalEnchainements.analyseDebut()
            try {
                aFaire.take(8).forEach { m ->
                    SystemClock.elapsedRealtime()
                    SystemClock.currentThreadTimeMillis()
                    // Any failure on one track records an analysis with only size and date, so the
                    // batch moves on to the next track.
                    val an = runCatching {
                        val uri = app.musique.uri(m.id)
                        val fiche = app.locaux.fiche(m.id)
                        radio.analyser(uri, m, fiche?.bpm)
                    }.getOrElse { AnalyseMorceau(m.taille, m.modifie) }
                    radio.noter(m, an)
                }
            } finally {
                // The end of the analysis is logged even if a track throws.
                JournalEnchainements.analyseFin()
            }
            // S'il en reste, replanifier dans 30 s
            if (aFaire.size > 8) planifierSuite(applicationContext)
            Result.success()
        }

        private fun planifierSuite(c: Context) {
            val r = OneTimeWorkRequestBuilder<Travail>()
                .setConstraints(Constraints.Builder().setRequiresBatteryNotLow(true).build())
                .setInitialDelay(Duration.ofSeconds(30)).build()
            // APPEND_OR_REPLACE is needed because this runs inside the current unique work, which
            // KEEP would treat as existing and drop the request.
            WorkManager.getInstance(c).enqueueUniqueWork(TACHE, ExistingWorkPolicy.APPEND_OR_REPLACE, r)
        }
    }
}
