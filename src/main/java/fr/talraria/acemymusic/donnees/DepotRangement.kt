package fr.talraria.acemymusic.donnees

import android.app.PendingIntent
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.coeur.AccordsEcriture
import fr.talraria.acemymusic.coeur.AnneeOriginale
import fr.talraria.acemymusic.coeur.EntreeRangement
import fr.talraria.acemymusic.coeur.IdentificationFichier
import fr.talraria.acemymusic.coeur.Morceaux
import fr.talraria.acemymusic.coeur.Normalisation
import fr.talraria.acemymusic.coeur.Parutions
import fr.talraria.acemymusic.coeur.RangementLot
import fr.talraria.acemymusic.coeur.RangementMusique
import fr.talraria.acemymusic.coeur.RequeteMorceau
import fr.talraria.acemymusic.coeur.menage.Correction
import fr.talraria.acemymusic.coeur.menage.Operation
import fr.talraria.acemymusic.coeur.menage.ReglesOperations
import java.io.File
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Le cerveau du rangement : il lit les fichiers du téléphone, les envoie à MusicBrainz
 * quand il le faut, et retient ce qu'il a déjà appris. Tout le jugement vit dans
 * `RangementMusique` ; ici, du réseau, du disque et des permissions.
 */
class DepotRangement(private val contexte: Context) {

    /**
     * analyses is files needing no more work, total is audio files not excluded, terminees is
     * passes finished with nothing left.
     */
    data class Avancement(
        val analyses: Int,
        val total: Int,
        val enCours: Boolean,
        val terminees: Int = 0,
    )

    private val fichierCache = File(contexte.filesDir, "rangement.json")
    private val json = Json { ignoreUnknownKeys = true }
    private val serCache = MapSerializer(Long.serializer(), EntreeRangement.serializer())
    private val verrou = Mutex()

    /**
     * A missing file (first run) or unreadable JSON yields an empty cache, so every audio file is
     * analysed again.
     */
    private var cache: MutableMap<Long, EntreeRangement> = try {
        ConcurrentHashMap(json.decodeFromString(serCache, fichierCache.readText()))
    } catch (e: Throwable) {
        ConcurrentHashMap()
    }

    private val _avancement = MutableStateFlow(Avancement(cache.size, 0, false))
    val avancement = _avancement.asStateFlow()

    private val _version = MutableStateFlow(0)
    /** Compteur incrémenté à chaque changement du cache ou des fichiers rangés. */
    val version = _version.asStateFlow()

    /** Délai avant le prochain lot (s). */
    @Volatile
    var delaiSuivantS = 5L
        /**
         * Set by analyserLot: 5 s normally, 60 s after a budget stop.
         */
        private set

    /** Dossiers vidés par le dernier rangement. */
    @Volatile
    var derniersVides: List<String> = emptyList()
        private set

    /** Signale qu'une identification a échoué faute de budget : la passe s'arrête et
     *  reprend plus tard. */
    @Volatile
    private var horsBudget = false

    /** Index clé-artiste-titre → identifiant. */
    fun index(): Map<String, Long> =
        cache.mapNotNull { (id, e) ->
            e.ident?.let { Normalisation.cleAime(it.artiste, it.titre) to id }
        }.toMap()

    /** Les fichiers audio du téléphone (30 s et plus), avec leur état pour détecter ce qui
     *  a changé. */
    fun fichiers(): List<FichierAudio> = runCatching {
        contexte.contentResolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            arrayOf(
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.DATE_MODIFIED,
                MediaStore.Audio.Media.DURATION,
            ),
            "${MediaStore.Audio.Media.DURATION} >= 30000",
            null, null,
        )?.use { c ->
            buildList {
                // Column indices follow the projection order above.
                while (c.moveToNext()) add(
                    FichierAudio(c.getLong(0), c.getString(1) ?: "", c.getLong(2), c.getLong(3), c.getLong(4))
                )
            }
        }.orEmpty()
    }.getOrDefault(emptyList())

    /** À analyser : jamais vu, fichier changé, ou échec vieux de plus de 30 jours. */
    private fun aAnalyser(f: FichierAudio, maintenant: Long): Boolean {
        val e = cache[f.id] ?: return true
        if (e.taille != f.taille || e.modifie != f.modifie) return true
        // 2592000 s is 30 × 86400, so 30 days. Only failed entries (ident null) are retried on
        // age. An identified entry is analysed again only when its size or modification date
        // changes.
        return e.ident == null && (maintenant - e.essai) > 2592000L
    }

    private suspend fun ecrire(): Int = withContext(Dispatchers.IO) {
        val tmp = File(fichierCache.parentFile, "${fichierCache.name}.tmp")
        tmp.writeText(json.encodeToString(serCache, cache))
        // The cache is written to a sibling ".tmp" file and then renamed over rangement.json, so
        // an interruption during the write leaves the previous file in place.
        tmp.renameTo(fichierCache)
        _version.value++
    }

    /**
     * Analyse jusqu'à [n] fichiers et rend le nombre de ceux qui restent à analyser.
     * Relancée par le WorkManager tant qu'il reste du travail.
     */
    suspend fun analyserLot(n: Int): Int = verrou.withLock {
        // Seconds, the same unit as essai and the 30-day threshold.
        val etE = System.currentTimeMillis() / 1000
        // Any failure here leaves nothing excluded.
        val exclus = runCatching { app().typesFichiers.longs() }
            .getOrDefault(emptySet())
        val fichiers = fichiers().filterNot { it.id in exclus }
        val aFaire = fichiers.filter { aAnalyser(it, etE) }
        // analyses counts files already up to date; terminees is carried over from earlier passes.
        _avancement.value = Avancement(fichiers.size - aFaire.size, fichiers.size, true, _avancement.value.terminees)
        delaiSuivantS = 5L
        var faits = 0
        for (f in aFaire.take(n)) {
            // Reset for each file, so that only the identification of this file can stop the pass.
            horsBudget = false
            // Any exception becomes null. Without horsBudget it is stored as a failure and waits
            // 30 days before another try.
            val ident = withContext(Dispatchers.IO) { runCatching { identifier(f) }.getOrNull() }
            when {
                // Hors budget : on réessaiera plus tard, sans rien retenir pour ce fichier.
                ident == null && horsBudget -> {
                    // A budget stop waits 60 s before the next batch instead of 5 s.
                    delaiSuivantS = 60L
                    break
                }
                else -> {
                    // Failures are recorded too, with essai = etE, so they are not retried on the
                    // next pass. Writing after each file keeps the work done if the worker is
                    // stopped mid-batch.
                    cache[f.id] = EntreeRangement(f.taille, f.modifie, f.nom, ident, etE)
                    ecrire()
                }
            }
            // faits counts only recorded files; the break above skips this.
            faits++
            _avancement.value = _avancement.value.copy(analyses = _avancement.value.analyses + 1)
        }
        // Example: 25 files to do with n = 10 gives 15 left. A budget stop on the 4th file gives
        // faits = 3, so 22 are left.
        val reste = (aFaire.size - faits).coerceAtLeast(0)
        _avancement.value = _avancement.value.let {
            // terminees rises only when a pass ends with nothing left to analyse.
            it.copy(enCours = reste > 0, terminees = it.terminees + if (reste > 0) 0 else 1)
        }
        (contexte.applicationContext as? RadiosApp)?.locaux?.let { runCatching { it.relire() } }
        reste
    }

    /**
     * Identifie un fichier d'après son nom, confronté à MusicBrainz quand l'interprète peut
     * y être connu. Rien si le nom ne se lit pas.
     */
    private fun identifier(f: FichierAudio): IdentificationFichier? {
        val e = app()
        e.musique.uri(f.id)
        return RangementMusique.identifier(listOf<() -> IdentificationFichier?> {
            RangementMusique.analyserNom(f.nom)?.let { (artiste, titre) ->
                when {
                    // Interprète inconnu : le nom seul suffit, sans requête.
                    RequeteMorceau.interpreteInconnu(artiste, titre) ->
                        RangementMusique.parNom(artiste, titre, null, null, null)
                    else -> runBlocking {
                        val reponse = e.musicBrainz.rechercher(artiste, titre)
                        // 429 or 503 even after the client's retry: the lookup budget is spent.
                        if (reponse.code == 429 || reponse.code == 503) horsBudget = true
                        val morceau = if (reponse.ok)
                            Morceaux.choisir(reponse.corps, artiste, titre, RangementMusique.dureePourRecherche(f.dureeMs))
                        else null
                        if (!RangementMusique.confirmeParMusicBrainz(artiste, morceau)) {
                            return@runBlocking RangementMusique.parNom(
                                artiste, titre, if (reponse.ok) reponse.corps else null, morceau, null
                            )
                        }
                        // Reached only after confirmeParMusicBrainz accepted the choice. The
                        // non-null assertion relies on that check never accepting a null morceau.
                        val parutions = e.musicBrainz.get(Morceaux.urlParutions(morceau!!.mbid)).takeIf { it.ok }
                        // If the releases request fails, the chosen recording is kept as is.
                        val apresSortie = parutions
                            ?.let { Parutions.appliquer(morceau, it.corps, artiste, titre) } ?: morceau
                        // L'année la plus ancienne entre la parution retenue et ses équivalents.
                        val plusAncien = listOfNotNull(
                            apresSortie.annee,
                            AnneeOriginale.equivalents(reponse.corps, morceau.artisteMb ?: artiste, morceau.titreMb ?: titre),
                        ).minOrNull()
                        RangementMusique.parNom(artiste, titre, if (reponse.ok) reponse.corps else null, morceau, plusAncien)
                    }
                }
            }
        })
    }

    /** Inscrit dans le cache l'identification donnée pour [f]. */
    suspend fun noter(f: FichierIndexe, fichier: IdentificationFichier) = verrou.withLock {
        cache[f.id] = EntreeRangement(f.taille, f.modifie, f.nom, fichier, System.currentTimeMillis() / 1000)
        ecrire()
    }

    /** Identifiant → (artiste, titre) des fichiers identifiés. */
    fun identifications(): Map<Long, Pair<String, String>> =
        cache.mapNotNull { (id, e) -> e.ident?.let { id to (it.artiste to it.titre) } }.toMap()

    /** Les accords d'écriture à obtenir pour ces fichiers. */
    fun accordsEcriture(ids: List<Long>): EcritureAndroid.Accords {
        val e = app()
        return EcritureAndroid.accords(contexte, AccordsEcriture.aDemander(ids).map { e.musique.uri(it) })
    }

    /** La feuille système qui demande l'écriture (Android 11+), ou rien s'il n'y a rien à
     *  demander ou si elle ne se crée pas. */
    fun demandeEcriture(ids: List<Long>): PendingIntent? {
        val idsADemander = AccordsEcriture.aDemander(ids)
        // createWriteRequest exists only from API 30. An empty list needs no request.
        return if (Build.VERSION.SDK_INT >= 30 && idsADemander.isNotEmpty()) {
            val e = app()
            runCatching {
                MediaStore.createWriteRequest(contexte.contentResolver, idsADemander.map { e.musique.uri(it) })
            }.getOrNull()
        } else null
    }

    /** Le nom d'un fichier et son dossier tels que le disque les donne.
     *  Null quand ils ne se lisent pas. */
    private fun relireNom(id: Long): Pair<String, String>? = runCatching {
        val e = app()
        val colonnes = if (Build.VERSION.SDK_INT >= 29)
            arrayOf(MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH)
        else arrayOf(MediaStore.Audio.Media.DISPLAY_NAME)
        contexte.contentResolver.query(e.musique.uri(id), colonnes, null, null, null)
            ?.use { c -> if (c.moveToFirst()) (c.getString(0) ?: "") to (if (c.columnCount > 1) (c.getString(1) ?: "").trimEnd('/') else "") else null }
    }.getOrNull()

    /** Renomme le fichier, et le change de dossier si besoin, par la première adresse qui
     *  l'accepte. */
    private fun deplacer(id: Long, nom: String, dossierAvant: String, dossierApres: String): Boolean {
        val valeurs = ContentValues().apply { put(MediaStore.MediaColumns.DISPLAY_NAME, nom) }
        // RELATIVE_PATH is sent only when the folder really changes, ignoring case. The trailing
        // slash is put back because MediaStore expects it.
        if (Build.VERSION.SDK_INT >= 30 &&
            !RangementLot.dossierPropre(dossierAvant).equals(RangementLot.dossierPropre(dossierApres), ignoreCase = true)) {
            valeurs.put(MediaStore.MediaColumns.RELATIVE_PATH, RangementLot.dossierPropre(dossierApres) + "/")
        }
        // The first address whose update changes at least one row wins. An exception or a zero
        // count moves on to the next address.
        for (adresse in adressesEcriture(id)) {
            val n = runCatching { contexte.contentResolver.update(adresse, valeurs, null, null) }
                .onSuccess { if (it <= 0) Log.i(JOURNAL, "déplacement par $adresse : aucune ligne changée") }
                .onFailure { Log.i(JOURNAL, "déplacement par $adresse refusé : ${it.message}") }
                .getOrDefault(0)
            if (n > 0) return true
        }
        return false
    }

    /** Fait rescanner les deux emplacements, puis dit si [dossier]/[nom] existe déjà sur le
     *  disque (Android 11+). */
    private fun dejaSurDisque(nomIci: String, ici: String, nom: String, dossier: String): Boolean {
        if (Build.VERSION.SDK_INT < 30) return false
        val racine = Environment.getExternalStorageDirectory().absolutePath
        val chemins = arrayOf(
            "$racine/${RangementLot.dossierPropre(ici)}/$nomIci",
            "$racine/${RangementLot.dossierPropre(dossier)}/$nom",
        )
        // One count per path. Results are awaited for at most 10 s, then the query runs anyway.
        val scans = CountDownLatch(2)
        MediaScannerConnection.scanFile(contexte, chemins, null) { _, _ -> scans.countDown() }
        scans.await(10L, TimeUnit.SECONDS)
        val requete = Bundle().apply {
            // MediaStore stores relative_path with a trailing slash, hence the "/" added to the
            // argument.
            putString(ContentResolver.QUERY_ARG_SQL_SELECTION, "relative_path = ? AND _display_name = ?")
            putStringArray(
                ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS,
                arrayOf(RangementLot.dossierPropre(dossier) + "/", nom),
            )
        }
        val present = runCatching {
            contexte.contentResolver.query(
                MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                arrayOf(MediaStore.Files.FileColumns._ID),
                requete, null,
            )?.use { it.count > 0 }
        }.getOrNull() == true
        Log.i(JOURNAL, "relecture après déplacement vers $dossier/$nom : ${if (present) "présent" else "absent"}")
        return present
    }

    /**
     * Le plan de repli quand le déplacement est refusé : copier le fichier dans le bon
     * dossier, et seulement alors supprimer l'original. La copie est retirée si une étape
     * échoue.
     */
    private fun remettreParCopie(id: Long, nom: String, dossier: String): Boolean {
        if (Build.VERSION.SDK_INT < 30) return false
        val propre = RangementLot.dossierPropre(dossier)
        // An empty folder name leaves no destination, so the copy is refused.
        if (propre.isEmpty()) return false
        val resolveur = contexte.contentResolver
        val source = app().musique.uri(id)
        // Paths under the Download folder must be inserted through the Downloads collection. Any
        // other folder goes through the Files collection.
        val arbre = if (propre.substringBefore('/').equals(Environment.DIRECTORY_DOWNLOADS, ignoreCase = true))
            MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        else MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val nouveau = runCatching {
            val valeurs = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, nom)
                put(MediaStore.MediaColumns.MIME_TYPE, resolveur.getType(source) ?: "audio/*")
                put(MediaStore.MediaColumns.RELATIVE_PATH, "$propre/")
                // IS_PENDING = 1 keeps the new entry hidden while it is written. It is cleared
                // only once the copy is complete.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            resolveur.insert(arbre, valeurs)
        }.onFailure { Log.i(JOURNAL, "copie dans $propre refusée : ${it.message}") }
            .getOrNull() ?: return false
        return runCatching {
            resolveur.openInputStream(source)!!.use { entree ->
                resolveur.openOutputStream(nouveau, "w")!!.use { sortie ->
                    entree.copyTo(sortie, 128 * 1024)
                }
            }
            resolveur.update(nouveau, ContentValues().apply {
                put(MediaStore.MediaColumns.IS_PENDING, 0)
            }, null, null)
            // The original is deleted only after the copy is complete and published. If the delete
            // fails, check throws and the new copy is removed below, so the file is never left in
            // both places by this path.
            check(resolveur.delete(source, null, null) > 0) { "fichier rangé non supprimé" }
        }.onFailure {
            Log.i(JOURNAL, "remise par copie de $id refusée : ${it.message}")
            runCatching { resolveur.delete(nouveau, null, null) }
        }.isSuccess
    }

    /** Les adresses par lesquelles tenter l'écriture : la table audio d'abord, puis celle
     *  des fichiers. */
    fun adressesEcriture(id: Long): List<Uri> = listOf(
        app().musique.uri(id),
        MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL, id),
    )

    /**
     * Déplace et renomme les fichiers, inscrit au journal ce qui a tenu, puis retire les
     * dossiers quittés devenus vides. Rend le nombre de fichiers rangés.
     */
    suspend fun ranger(
        l: List<Correction.Nom>,
        serie: Long = app().journal.nouvelleSerie(),
        sources: String = "",
    ): Int = withContext(Dispatchers.IO) {
        // Avant Android 11 (API 30), on s'abstient.
        if (Build.VERSION.SDK_INT < 30) return@withContext 0
        val maintenant = System.currentTimeMillis() / 1000
        val operations = l.mapNotNull { c ->
            // Le journal retient ce que le disque dit après coup, à défaut ce qui était demandé.
            if (!deplacer(c.id, c.nomApres, c.dossierAvant, c.dossierApres)) return@mapNotNull null
            // If the name cannot be read back, the requested name and folder are journalled
            // instead.
            val (nomApres, dossierApres) = relireNom(c.id) ?: (c.nomApres to c.dossierApres)
            Operation(
                serie, maintenant, "nom", c.id,
                c.nomAvant, c.dossierAvant,
                nomApres, dossierApres.ifEmpty { c.dossierApres },
                sources = sources,
            )
        }
        app().journal.ajouter(operations)
        // Only folders actually left (different ignoring case) are checked for emptiness, each one
        // once.
        derniersVides = operations
            .filter { !RangementLot.dossierPropre(it.dossierAvant).equals(RangementLot.dossierPropre(it.dossierApres), ignoreCase = true) }
            .map { RangementLot.dossierPropre(it.dossierAvant) }.distinct()
            .flatMap { supprimerVides(it) }
        verrou.withLock { _version.value++ }
        if (operations.isNotEmpty()) app().locaux.rescanner()
        operations.size
    }

    /** Nettoie les dossiers vidés à partir de [depart]. */
    private fun supprimerVides(depart: String): List<String> {
        return DossiersVidesStockage.apresAction(app(), listOf(depart))
    }

    /** Renomme ou déplace un seul fichier ; vrai s'il a été rangé. */
    suspend fun renommer(
        id: Long,
        nomAvant: String,
        dossier: String,
        nouveau: String,
        dossierApres: String = dossier,
        serie: Long? = null,
        sources: String = "",
    ): Boolean {
        val dAvant = RangementLot.dossierPropre(dossier)
        val dApres = RangementLot.dossierPropre(dossierApres)
        // Same name and same folder, ignoring case: nothing to do, so nothing is journalled.
        if (nouveau == nomAvant && dAvant.equals(dApres, ignoreCase = true)) return false
        val n = (if (serie != null) ranger(listOf(Correction.Nom(id, nomAvant, dAvant, nouveau, dApres)), serie, sources)
        else ranger(listOf(Correction.Nom(id, nomAvant, dAvant, nouveau, dApres)), sources = sources))
        // True only if the single correction was applied.
        return n == 1
    }

    /** Dernière série encore défaisable. */
    fun dernierLot(): List<Operation> =
        app().journal.derniereSerie("nom")

    /** Remet les fichiers de [serie] comme avant et retire la série du journal ; rend le
     *  nombre de fichiers remis. */
    suspend fun annuler(serie: List<Operation>): Int = withContext(Dispatchers.IO) {
        val forces = ReglesOperations.annulationNoms(serie).count { corr ->
            val cible = corr.dossierApres.ifEmpty { corr.dossierAvant }
            val origine = corr.dossierAvant.ifEmpty { corr.dossierApres }
            val inchange = RangementLot.dossierPropre(cible).equals(RangementLot.dossierPropre(origine), ignoreCase = true)
            // Le déplacement inverse d'abord ; s'il est refusé et que le dossier change, le
            // fichier peut déjà être revenu, sinon on le remet par copie.
            deplacer(corr.id, corr.nomAvant, cible, origine) ||
                (!inchange && (dejaSurDisque(corr.nomApres, cible, corr.nomAvant, origine) ||
                    remettreParCopie(corr.id, corr.nomAvant, origine)))
        }
        // The series leaves the journal even if some files could not be put back.
        app().journal.retirer(serie.filter { it.nature == "nom" })
        verrou.withLock { _version.value++ }
        if (forces > 0) app().locaux.rescanner()
        forces
    }

    private fun app(): RadiosApp = contexte.applicationContext as RadiosApp

    companion object {
        private const val JOURNAL = "Rangement"
        private const val TACHE = "ranger-ma-musique"

        /** Programme le prochain lot d'analyse de fond dans [delaiS] secondes. */
        fun planifier(c: Context, delaiS: Long = 0) {
            // The batch runs only when the battery is not low.
            val tache = OneTimeWorkRequest.Builder(Travail::class.java)
                .setConstraints(Constraints.Builder().setRequiresBatteryNotLow(true).build())
                .setInitialDelay(Duration.ofSeconds(delaiS))
                .build()
            WorkManager.getInstance(c).enqueueUniqueWork(
                TACHE,
                // Sans délai, une tâche déjà prévue est gardée ; sinon le lot suivant s'enchaîne.
                if (delaiS == 0L) ExistingWorkPolicy.KEEP else ExistingWorkPolicy.APPEND_OR_REPLACE,
                tache,
            )
        }
    }

    class Travail(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
        override suspend fun doWork(): Result {
            val c = applicationContext
            val depot = c.getRadios().rangement
            // At most 10 files per run. The next batch is scheduled only while some remain.
            val reste = depot.analyserLot(10)
            // Le délai vit dans le dépôt.
            if (reste > 0) planifier(c, c.getRadios().rangement.delaiSuivantS)
            return Result.success()
        }
    }
}
