/*
 * Keeps AcoustID fingerprints per audio file in a JSON file in app storage, and caches AcoustID
 * HTTP responses in a second JSON file. Reads take the `verrou` lock. Every change goes through
 * `modifier`, which swaps in a new stock, rewrites the file and publishes counts on `etat`. A
 * file's fingerprint is looked up by signature, then by audio key, then by SHA-256, and is
 * computed with Chromaprint only when asked; each hit is mirrored into the file's local record.
 * Uris queued by `planifier` are worked off by a unique WorkManager job in batches of `LOT`, which
 * re-enqueues itself while the queue is not empty.
 */
package fr.talraria.acemymusic.donnees

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import fr.talraria.acemymusic.radios
import fr.talraria.acemymusic.coeur.AcoustId
import fr.talraria.acemymusic.coeur.CacheEmpreintes
import fr.talraria.acemymusic.coeur.CacheReponsesAcoustid
import fr.talraria.acemymusic.coeur.ClientAcoustid
import fr.talraria.acemymusic.coeur.EmpreinteFichier
import fr.talraria.acemymusic.coeur.IssueCleAcoustid
import fr.talraria.acemymusic.coeur.RattrapageEmpreintes
import fr.talraria.acemymusic.coeur.ReponseAcoustidGardee
import fr.talraria.acemymusic.coeur.ResultatAcoustid
import fr.talraria.acemymusic.coeur.ServiceCle
import fr.talraria.acemymusic.coeur.StockEmpreintes
import fr.talraria.acemymusic.coeur.SuiviClesAudio
import fr.talraria.acemymusic.lecture.DecodageChromaprint
import fr.talraria.acemymusic.reseau.TransportAcoustid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.io.File
import java.time.Duration
import java.util.Collections
import java.util.HashSet

/** Dépôt des empreintes AcoustID, persisté dans un fichier JSON. */
class DepotEmpreintesFichier(private val context: Context) : DepotEmpreintesAcoustid {
    /**
     * Read once at construction; a missing or unreadable file gives `null` to
     * `CacheEmpreintes.lire`.
     */
    private val fichier = File(context.filesDir, "empreintes-acoustid.json")
    private val fichierReponses = File(context.filesDir, "acoustid-reponses.json")
    /**
     * Guards every read and replacement of `stock`, and also the file write that follows each
     * change.
     */
    private val verrou = Any()
    private var stock: StockEmpreintes =
        CacheEmpreintes.lire(runCatching { fichier.readText() }.getOrNull())

    /**
     * Starts from the counts in the stock loaded from disk; `modifier` updates the two counts and
     * `traiterLot` or `annuler` set `enCours`.
     */
    private val _etat = MutableStateFlow(
        EtatEmpreintes(stock.empreintes.size, stock.aCalculer.size),
    )
    override val etat = _etat.asStateFlow()

    /** Réponses AcoustID persistées : lues au démarrage, réécrites
     *  à chaque nouvelle réponse. */
    private val reponses = object : CacheReponsesAcoustid {
        // Loaded only here, at construction; after that, lookups are served from memory and the
        // file is only written.
        private val memoire = CacheReponsesAcoustid.Memoire().apply {
            val entrees = CacheEmpreintes.lireReponses(
                runCatching { fichierReponses.readText() }.getOrNull(),
            ).mapValues { (_, stockee) -> stockee.le to stockee.corps }
            importer(entrees)
        }

        override fun lire(cle: String, maintenantMs: Long) = memoire.lire(cle, maintenantMs)

        // Locks on this cache object so that each memory update and the full file rewrite that
        // follows stay together; every new response rewrites all exported entries.
        override fun ecrire(cle: String, corps: String, maintenantMs: Long) = synchronized(this) {
            memoire.ecrire(cle, corps, maintenantMs)
            ecrireAtomique(
                fichierReponses,
                CacheEmpreintes.ecrireReponses(
                    memoire.exporter().mapValues { (_, stockee) ->
                        ReponseAcoustidGardee(stockee.first, stockee.second)
                    },
                ),
            )
        }
    }

    /**
     * Responses pass through `reponses`, so a request already answered can be served without
     * posting again.
     */
    private val client = ClientAcoustid(
        transport = TransportAcoustid::poster,
        cache = reponses,
    )

    /** Clé AcoustID locale. */
    private val cles = ClesLocales(context)

    /** Fichiers jugés illisibles pendant cette session (en mémoire seulement). */
    internal val illisibles =
        Collections.synchronizedSet(HashSet<String>())

    /**
     * Stays `null` until a search gives a result worth reporting, and is reset to `null` whenever
     * the local key is changed.
     */
    private val _derniereCle = MutableStateFlow<IssueCleAcoustid?>(null)
    override val derniereCle = _derniereCle.asStateFlow()

    /**
     * `f` maps the old stock to a new one. The disk write happens inside the lock, so files are
     * written in the same order as the changes. `ecrireAtomique` swallows write errors, so memory
     * can be ahead of disk. `copy` keeps the current `enCours` flag.
     */
    private fun modifier(f: (StockEmpreintes) -> StockEmpreintes) {
        synchronized(verrou) {
            stock = f(stock)
            ecrireAtomique(fichier, CacheEmpreintes.ecrire(stock))
            val file = stock.aCalculer
            _etat.value = _etat.value.copy(stock.empreintes.size, file.size)
        }
    }

    override fun parSha256(sha256: String): EmpreinteFichier? =
        synchronized(verrou) { stock.empreintes[sha256] }

    override fun parSignature(uri: String, taille: Long, modifie: Long): EmpreinteFichier? =
        synchronized(verrou) {
            CacheEmpreintes.connue(stock, CacheEmpreintes.signature(uri, taille, modifie))
        }

    override fun cleLocale(): String? = cles.cle(ServiceCle.ACOUSTID)

    /**
     * Clears the last outcome first so that it never describes a key that is no longer in use; a
     * `null` key is stored as an empty string.
     */
    override fun enregistrerCle(cle: String?) {
        _derniereCle.value = null
        cles.changer(ServiceCle.ACOUSTID, cle?.let { AcoustId.nettoyerCle(it) }.orEmpty())
        // Une clé devenue disponible relance le rattrapage en attente.
        if (cleDisponible()) RattrapageAcoustidWorker.planifier(context)
    }

    /** Clé utilisée dans les requêtes : la locale d'abord, sinon la
     *  partagée du fichier Liaison. */
    private fun cleEffective(): String? =
        cleLocale()?.let { AcoustId.nettoyerCle(it) }?.takeIf { it.isNotEmpty() }
            ?: context.radios.liaison.cleAcoustid()?.let { AcoustId.nettoyerCle(it) }?.takeIf { it.isNotEmpty() }

    override fun cleDisponible(): Boolean =
        cleEffective() != null

    override fun toutes(): Map<String, EmpreinteFichier> =
        synchronized(verrou) { stock.empreintes }

    override fun parCle(cle: String?): EmpreinteFichier? =
        synchronized(verrou) { CacheEmpreintes.parCle(stock, cle) }

    /**
     * `SuiviClesAudio.empreintes` is compared by identity, so 1 is returned only when it built a
     * new stock, otherwise 0. `modifier` takes `verrou` again, which the reentrant monitor allows.
     */
    override fun remplacerCle(avant: String, apres: String): Int = synchronized(verrou) {
        SuiviClesAudio.empreintes(stock, avant, apres).takeIf { it !== stock }
            ?.let { nouveau -> modifier { nouveau } }
            ?.let { 1 }
            ?: 0
    }

    internal fun enFile(): Set<String> = synchronized(verrou) { stock.aCalculer.toHashSet() }

    /** Clé audio de la fiche portant cette URI, s'il y en a une. */
    private fun cleAudio(uri: Uri): String? = runCatching {
        // Matches the first record whose uri string is equal; any exception while reading the
        // records gives `null`.
        context.radios.locaux.fiches.value.values
            .firstOrNull { it.uri == uri.toString() }?.cleAudio
    }.getOrNull()

    /**
     * The `Job` here belongs to `withContext`, a child of the caller's job, so cancelling the
     * caller stops Chromaprint decoding; with no `Job` at all, the work is never abandoned.
     */
    override suspend fun empreinte(uri: Uri, calculer: Boolean): EmpreinteFichier? =
        withContext(Dispatchers.Default) {
            // Abandon dès que le travail de l'appelant n'est plus actif.
            val job = coroutineContext[Job]
            calculerSiBesoin(uri, calculer) { job != null && !job.isActive }
        }

    /** Empreinte à la demande : connue par signature, par clé audio,
     *  sinon par SHA-256 ; sinon calculée seulement si `calculer`. */
    internal fun calculerSiBesoin(
        uri: Uri,
        calculer: Boolean,
        annule: () -> Boolean,
    ): EmpreinteFichier? {
        // Either value may be `null` when the provider does not supply it.
        val (taille, modifie) = proprietes(uri)
        val signature = CacheEmpreintes.signature(uri.toString(), taille, modifie)
        val cle = cleAudio(uri)

        // First path, a signature hit: the audio key is recorded only if no fingerprint is tied to
        // it yet. The lock is released between the check and `modifier`.
        synchronized(verrou) { CacheEmpreintes.connue(stock, signature) }?.let { connue ->
            // Un fichier connu par signature reçoit sa clé audio au passage.
            if (cle != null && synchronized(verrou) { stock.cles[cle] } == null) {
                modifier { CacheEmpreintes.noter(it, connue, signature, uri.toString(), cle) }
            }
            return connue
        }
        // Connu par sa clé audio.
        synchronized(verrou) { CacheEmpreintes.parCle(stock, cle) }?.let { suivie ->
            modifier { CacheEmpreintes.noter(it, suivie, signature, uri.toString(), cle) }
            miroir(uri, suivie)
            return suivie
        }
        // With no hash, the method returns `null` without adding the file to `illisibles`.
        val sha256 = Sha256Fichiers.de(context, uri, taille, modifie) ?: return null
        // A content hit is re-noted only when there is a signature or an audio key to link to it.
        synchronized(verrou) { stock.empreintes[sha256] }?.let { connue ->
            if (signature != null || cle != null) {
                modifier { CacheEmpreintes.noter(it, connue, signature, uri.toString(), cle) }
            }
            miroir(uri, connue)
            return connue
        }
        // Without `calculer`, an unknown file stays unknown and is not queued.
        if (!calculer) return null
        val empreinte = DecodageChromaprint.calculer(context, uri, annule)
        if (empreinte == null) {
            // Un calcul abandonné ne rend pas le fichier illisible.
            if (!annule()) illisibles += uri.toString()
            return null
        }
        // Built from the content hash and the Chromaprint result, stamped with the current
        // wall-clock time.
        val calculee = EmpreinteFichier(
            sha256,
            empreinte.empreinte.compressee,
            empreinte.dureeS,
            empreinte.empreinte.secondes,
            System.currentTimeMillis(),
        )
        modifier { CacheEmpreintes.noter(it, calculee, signature, uri.toString(), cle) }
        miroir(uri, calculee)
        return calculee
    }

    /**
     * With `KEEP`, an already queued or running job is left alone; it reads the shared queue batch
     * by batch, so the new uris are still reached.
     */
    override fun planifier(uris: Collection<Uri>) {
        if (uris.isEmpty()) return
        modifier { s -> CacheEmpreintes.ajouterACalculer(s, uris.map(Uri::toString)) }
        lancer(context, ExistingWorkPolicy.KEEP)
    }

    /**
     * `enCours` is cleared here straight away, without waiting for the cancelled worker's
     * `finally`.
     */
    override fun annuler() {
        // Annuler stoppe le travail et vide la file d'attente.
        WorkManager.getInstance(context).cancelUniqueWork(TACHE)
        modifier { it.copy(aCalculer = emptyList()) }
        _etat.value = _etat.value.copy(enCours = false)
    }

    /** Recherche avec la clé effective (locale, sinon partagée). */
    private suspend fun chercherLocale(dureeS: Int, empreinte: String, forcer: Boolean = false): ResultatAcoustid {
        // Without a usable key, nothing is sent and `SansCle` is returned.
        val cle = cleEffective() ?: return ResultatAcoustid.SansCle()
        val resultat = withContext(Dispatchers.IO) {
            client.chercher(cle, dureeS, empreinte, forcer)
        }
        // Quota et erreurs ne disent rien de la clé : pas d'issue notée.
        if (resultat !is ResultatAcoustid.TropDeRequetes &&
            resultat !is ResultatAcoustid.Erreur
        ) {
            // Only the last four characters of the key are kept in the reported outcome.
            _derniereCle.value = IssueCleAcoustid(
                resultat,
                cle.takeLast(4),
            )
        }
        return resultat
    }

    override suspend fun identifier(uri: Uri): ResultatAcoustid {
        // If no fingerprint can be obtained, an error result is returned and no search is made.
        val empreinte = empreinte(uri)
            ?: return ResultatAcoustid.Erreur("Fichier illisible : empreinte impossible.")
        val chercherResultat = chercherLocale(empreinte.duree, empreinte.empreinte)
        // Only a `Trouve` result is stored, and the record is then read back so that the mirror
        // receives the updated version.
        if (chercherResultat is ResultatAcoustid.Trouve) {
            modifier {
                CacheEmpreintes.noterRecherche(
                    it, empreinte.sha256, chercherResultat, System.currentTimeMillis(),
                )
            }
            // Le miroir suit, dans le fichier de la fiche.
            parSha256(empreinte.sha256)?.let { miroir(uri, it) }
        }
        return chercherResultat
    }

    override suspend fun chercher(dureeS: Int, empreinte: String, forcer: Boolean): ResultatAcoustid =
        chercherLocale(dureeS, empreinte, forcer)

    /**
     * Rattrapage : cherche auprès d'AcoustID les empreintes en attente,
     * une à une, et s'arrête au premier résultat non trouvé.
     * Rend le nombre d'empreintes encore en attente.
     */
    internal suspend fun rattraper(annule: () -> Boolean): Int {
        // Without a key, nothing is searched and only the pending count is returned.
        if (!cleDisponible()) return RattrapageEmpreintes.enAttente(toutes().values, System.currentTimeMillis())
        for (empreinte in RattrapageEmpreintes.aChercher(toutes().values, System.currentTimeMillis())) {
            if (annule()) break
            val resultat = chercherLocale(empreinte.duree, empreinte.empreinte)
            // Any other result, such as not found, quota or error, ends the pass, and the rest
            // stays pending for a later run.
            if (resultat !is ResultatAcoustid.Trouve) break
            modifier {
                CacheEmpreintes.noterRecherche(
                    it, empreinte.sha256, resultat, System.currentTimeMillis(),
                )
            }
        }
        return RattrapageEmpreintes.enAttente(toutes().values, System.currentTimeMillis())
    }

    /** Miroir : l'empreinte est aussi notée dans la fiche locale du fichier. */
    private fun miroir(uri: Uri, e: EmpreinteFichier) {
        // Any exception from the local records is ignored, so mirroring never fails a lookup.
        runCatching { context.radios.local.majEmpreinte(uri.toString(), e) }
    }

    /**
     * Takes up to `lot` uris from the head of the queue and processes them one by one. Each one is
     * removed whether it succeeded or not. Example: 20 queued with `LOT` 8 returns 12, the worker
     * re-enqueues, and three runs empty the queue.
     */
    internal fun traiterLot(lot: Int, annule: () -> Boolean): Int {
        _etat.value = _etat.value.copy(enCours = true)
        try {
            val aFaire = synchronized(verrou) { stock.aCalculer.take(lot) }
            for (uri in aFaire) {
                if (annule()) break
                SystemClock.currentThreadTimeMillis()
                // Exceptions become `null`; the uri is still removed below, so a failing file is
                // not retried on every run.
                val e = runCatching { calculerSiBesoin(Uri.parse(uri), calculer = true, annule) }
                    .getOrNull()  // Échec : ignoré.
                // N'avance pas sur un abandon : ce fichier revient au
                // prochain lancement ; le marquer achevé maintenant
                // ferait croire que l'analyse est finie.
                if (annule()) break
                // List minus removes only the first occurrence of this uri.
                modifier { s -> s.copy(aCalculer = s.aCalculer - uri) }
            }
            // The count is read after the batch, so uris queued meanwhile by `planifier` are
            // included.
            return synchronized(verrou) { stock.aCalculer.size }
        } finally {
            _etat.value = _etat.value.copy(enCours = false)
        }
    }

    /**
     * Asks the content provider for size and modification date. A `null` cursor, no row or any
     * exception gives `(null, null)`.
     */
    private fun proprietes(uri: Uri): Pair<Long?, Long?> = runCatching {
        context.contentResolver.query(
            uri,
            arrayOf(MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED),
            null, null, null,
        )?.use { c ->
            if (!c.moveToFirst()) return@use null to null
            val taille = if (c.isNull(0)) null else c.getLong(0)
            // The second column is read only if the cursor actually returned it.
            val date = if (c.columnCount > 1 && !c.isNull(1)) c.getLong(1) else null
            taille to date
        }
    }.getOrNull() ?: (null to null)

    /**
     * The text is written to a sibling `.tmp` file that is then renamed over the target, so a
     * crash mid-write leaves the old file whole. If the rename reports failure, the target is
     * deleted and the rename is tried again. All errors are swallowed.
     */
    private fun ecrireAtomique(f: File, texte: String) {
        val tmp = File(f.parentFile, "${f.name}.tmp")
        runCatching {
            tmp.writeText(texte)
            if (!tmp.renameTo(f)) {
                f.delete()
                tmp.renameTo(f)
            }
        }
    }

    /**
     * Runs one batch. While files remain and the job has not been stopped, it enqueues itself
     * again after 15 seconds with `APPEND_OR_REPLACE`. It reports success even when files failed.
     */
    class Travail(context: Context, params: WorkerParameters) :
        CoroutineWorker(context, params) {
        override suspend fun doWork(): Result = withContext(Dispatchers.Default + PrioriteBasse) {
            // This cast assumes the shared repository returned by `de` is this file-backed class;
            // any other type would throw here.
            val depot = DepotEmpreintesAcoustid.de(applicationContext) as DepotEmpreintesFichier
            val restant = depot.traiterLot(LOT) { isStopped }
            if (restant > 0 && !isStopped) lancer(applicationContext, ExistingWorkPolicy.APPEND_OR_REPLACE, delaiS = 15)
            Result.success()
        }
    }

    companion object {
        const val TACHE = "empreintes-acoustid"
        const val LOT = 8  // fichiers traités par lancement du travail

        /**
         * The charging requirement is read from the settings when the job is enqueued, so changing
         * the setting later affects only jobs enqueued after the change.
         */
        fun lancer(context: Context, politique: ExistingWorkPolicy, delaiS: Long = 0) {
            val req = OneTimeWorkRequestBuilder<Travail>()
                .setConstraints(
                    Constraints.Builder()
                        .setRequiresBatteryNotLow(true)
                        .setRequiresCharging(context.radios.reglages.analyseEnCharge.value)
                        .build(),
                )
            if (delaiS > 0) req.setInitialDelay(Duration.ofSeconds(delaiS))
            WorkManager.getInstance(context).enqueueUniqueWork(TACHE, politique, req.build())
        }
    }
}
