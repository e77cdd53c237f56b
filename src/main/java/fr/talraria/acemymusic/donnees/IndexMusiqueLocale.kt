package fr.talraria.acemymusic.donnees

import android.content.Context
import android.provider.MediaStore
import fr.talraria.acemymusic.coeur.DossiersSuivis
import fr.talraria.acemymusic.coeur.IdentiteFichiers
import fr.talraria.acemymusic.coeur.IndexLocal
import fr.talraria.acemymusic.coeur.Normalisation
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import java.util.concurrent.ConcurrentHashMap
import fr.talraria.acemymusic.coeur.MemeFichier
import fr.talraria.acemymusic.coeur.SuggestionsAssociation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import android.content.SharedPreferences
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import fr.talraria.acemymusic.radios
import fr.talraria.acemymusic.coeur.Qualite
import kotlinx.coroutines.delay
import android.media.MediaMetadataRetriever
import android.os.Build
import fr.talraria.acemymusic.coeur.Morceau
import java.io.File
import kotlinx.coroutines.sync.withLock
import android.net.Uri
import fr.talraria.acemymusic.coeur.IndexFichiers
import fr.talraria.acemymusic.coeur.MeilleurFichier
import fr.talraria.acemymusic.coeur.Rattachement
import fr.talraria.acemymusic.coeur.ReferenceObtenir
import fr.talraria.acemymusic.coeur.SuppressionFichiers
import kotlinx.coroutines.CoroutineExceptionHandler
import fr.talraria.acemymusic.coeur.ComparaisonChromaprint
import fr.talraria.acemymusic.coeur.RattachementEmpreinte
import fr.talraria.acemymusic.lecture.LecteurExtrait

/**
 * Index des fichiers musicaux de l'appareil, tenu en mémoire et enregistré dans [local].
 */
class IndexMusiqueLocale(
    private val contexte: Context,
    private val musique: MusiqueLocale,
    internal val local: DepotLocal,
    private val scope: CoroutineScope,
) {
    private val _index = MutableStateFlow<Map<String, Long>>(emptyMap())
    /** Clé de titre → id du fichier présent sur l'appareil. */
    val index: StateFlow<Map<String, Long>> = _index.asStateFlow()

    /** id → métadonnées de chaque fichier indexé. */
    private val _fiches = MutableStateFlow<Map<Long, FichierIndexe>>(emptyMap())
    val fiches: StateFlow<Map<Long, FichierIndexe>> = _fiches.asStateFlow()

    /** Se complète quand l'index est chargé ; [pret] l'attend. */
    private val charge = CompletableDeferred<Unit>()
    private val prefs = contexte.getSharedPreferences("liens-ouverts", Context.MODE_PRIVATE)

    /** Ce que le dernier parcours a trouvé. */
    private val _releve = MutableStateFlow<Releve?>(null)
    val releve: StateFlow<Releve?> = _releve.asStateFlow()
    private val anciennes = contexte.getSharedPreferences("associations-locales", Context.MODE_PRIVATE)

    /**
     * Médias que l'utilisateur désigne lui-même pour un titre : clé du titre → uri,
     * persistées dans [DepotLocal].
     *
     * Une valeur vide ne désigne rien : le titre est refusé.
     */
    @Volatile private var associations: Map<String, String> = emptyMap()
    private val _associationsVersion = MutableStateFlow(0)
    /** Incrémentée à chaque relecture ou changement d'[associations]. */
    val associationsVersion: StateFlow<Int> = _associationsVersion.asStateFlow()

    /** Fichiers récemment disparus de l'index, par id. */
    private val disparusRecents = ConcurrentHashMap<Long, FichierIndexe>()

    /** Source de chaque association, par clé de titre. */
    @Volatile private var sources: Map<String, String> = emptyMap()

    /** **Une seule** relecture à la fois. */
    private val verrouRelire = Mutex()
    /** Parcours en cours. */
    private val _parcours = MutableStateFlow(false)
    val parcours: StateFlow<Boolean> = _parcours.asStateFlow()

    /** Empreinte des entrées, gardée dans les préférences. */
    @Volatile private var empreinteEntrees: Int =
        contexte.getSharedPreferences("empreintes", Context.MODE_PRIVATE).getInt("empreinte-entrees", 0)
    private val _identites = MutableStateFlow<Map<String, IdentiteFichiers.Resolution>>(emptyMap())
    val identites: StateFlow<Map<String, IdentiteFichiers.Resolution>> = _identites.asStateFlow()
    private val _evenements = MutableStateFlow<List<EvenementRattachement>>(emptyList())
    val evenements: StateFlow<List<EvenementRattachement>> = _evenements.asStateFlow()

    /** Dernière relecture des fichiers lancée. */
    private var relecture: Job? = null
    @Volatile private var dernierParcours = 0L
    @Volatile private var rattrapage: Job? = null

    /** L'id du fichier local pour ce titre, s'il y en a un. */
    fun fichier(artiste: String, titre: String): Long? = IndexLocal.fichier(_index.value, artiste, titre)

    /** Un fichier correspond-il au titre demandé ? */
    fun present(artiste: String, titre: String): Boolean = fichier(artiste, titre) != null

    fun fiche(id: Long): FichierIndexe? = _fiches.value[id]

    /**
     * Empreinte de l'ensemble des fichiers indexés, recalculée seulement quand la carte
     * des fiches change.
     */
    fun signatureFichiers(): Long {
        val m = _fiches.value
        // Reference comparison: the cached sum is reused while the same map object is held, and
        // any replaced map, even one with equal content, is summed again.
        if (m === signatureDe) return signature
        val s = signatureFiches(m)
        signature = s
        signatureDe = m
        return s
    }

    @Volatile private var signature = 0L
    @Volatile private var signatureDe: Map<Long, FichierIndexe>? = null

    suspend fun pret() { charge.await() }

    private fun idDe(uri: String): Long =
        // Une uri du MediaStore porte l'id en dernier segment ; sinon c'est un document
        // d'un dossier suivi.
        if (uri.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString() + "/"))
            /**
             * A last segment that is not a number gives id 0 rather than an error.
             */
            uri.substringAfterLast('/').toLongOrNull() ?: 0L
        else DossiersSuivis.id(uri)

    /** Clé de titre → id du média désigné, titres refusés exclus. */
    private fun associees(): Map<String, Long> =
        associations.filterValues { it.isNotEmpty() }
            .mapValues { (_, uri) -> idDe(uri) }

    /** Les titres rattachés au média [id]. Une valeur vide ne désigne rien. */
    fun titresAssocies(id: Long): List<String> =
        associations
            .filterValues { it.isNotEmpty() && idDe(it) == id }
            .keys
            .toList()

    /** Des titres qu'on a refusé de rapprocher. */
    private fun refusees(): Set<String> = associations.filterValues { it.isEmpty() }.keys

    /** Relit d'un coup toutes les associations volontaires. */
    private fun lireAssociations() {
        runCatching {
            // Reprend les associations de l'ancien fichier de préférences (id du média),
            // puis le vide.
            val anc = anciennes.all
            if (anc.isNotEmpty()) {
                for ((cle, valeur) in anc) {
                    // Only Long values are migrated; any other entry is skipped but still erased
                    // by the clear below.
                    val id = valeur as? Long ?: continue
                    local.associer(cle, musique.uri(id).toString())
                }
                // Clearing after the loop makes the migration run once; an exception during the
                // loop leaves the old file intact for the next read.
                anciennes.edit().clear().apply()
            }
            // Un échec laisse les associations en mémoire telles quelles.
            val donnees = local.associations()
            // With duplicate keys, associate keeps the last entry.
            associations = donnees.associate { it.cle to it.uri }
            sources = donnees.associate { it.cle to it.source }
        }
        // This runs even when reading failed, so the version is bumped in every case.
        musique.associes = { associations.values.filter { it.isNotEmpty() } }
        _associationsVersion.update { it + 1 }
    }

    /** Désigne le média [id] pour le titre. */
    fun associer(artiste: String, titre: String, id: Long) =
        associerUri(artiste, titre, musique.uri(id).toString())

    /** Même choix, avec l'uri du média. */
    fun associerUri(
        artiste: String,
        titre: String,
        uri: String,
        origine: String = "main",
        source: String = "main",
        confiance: String = "sure",
    ) {
        val cle = Normalisation.cleAime(artiste, titre)
        // Memory is updated before the write so readers see the choice at once; a failed write is
        // swallowed and leaves it in memory only.
        associations = associations + (cle to uri)
        sources = sources + (cle to source)
        _associationsVersion.update { it + 1 }
        scope.launch {
            // Each call has its own runCatching so that the wait is lifted even if the write
            // fails.
            runCatching { local.associer(cle, uri, origine, confiance, source) }
            // Puis lève l'attente éventuelle du titre.
            runCatching { local.finAttente(cle) }
            // The reread starts only after both writes, since the coroutine runs them in sequence.
            relire(dossiers = false)
        }
    }

    /**
     * Enregistre un lot d'associations en mémoire, puis dans [local] en un seul appel.
     * Relit l'index ensuite seulement si [relireApres].
     */
    suspend fun associerLot(lots: List<AAssocier>, relireApres: Boolean) {
        // An empty batch with no reload requested has nothing to do.
        if (lots.isEmpty() && !relireApres) return
        if (lots.isNotEmpty()) {
            // Memory and the version are updated before the disk write, so readers see the new
            // links at once. A failed write is ignored and the in-memory value stays.
            associations = associations + lots.associate { it.cle to it.uri }
            sources = sources + lots.associate { it.cle to it.source }
            _associationsVersion.update { it + 1 }
            // Seconds since the epoch, shared by every row of the batch.
            val le = System.currentTimeMillis() / 1000
            withContext(Dispatchers.IO) {
                runCatching {
                    local.associerTous(
                        lots.map {
                            AssociationLocale(
                                it.cle, it.uri, le, "main", it.confiance, it.source
                            )
                        }
                    )
                }
            }
        }
        // The reload also runs for an empty batch when it is requested.
        if (relireApres) relire(false)
    }

    /**
     * Enlève l'association car l'utilisateur la juge inexacte. La ligne reçoit une marque de
     * rejet persistante (uri vide, source « refus »).
     *
     * @return l'association existante avant refus, ou null s'il n'y en avait pas ; à passer à
     *   [retablir] pour annuler.
     */
    fun dissocier(artiste: String, titre: String): AssociationLocale? {
        val cle = Normalisation.cleAime(artiste, titre)
        // The previous link is read from memory (not through Room, which the main thread may not
        // use) before it is overwritten, so that [retablir] can undo the refusal; with none,
        // [retablir] deletes the row.
        val avant = associationDe(artiste, titre)
        // The refusal is stored as an empty uri rather than by removing the key, so [associe]
        // returns null while the key still records that this title was rejected.
        associations = associations + (cle to "")
        sources = sources + (cle to "refus")
        _associationsVersion.update { it + 1 }
        scope.launch {
            runCatching {
                local.associer(
                    cle,
                    "",
                    "main",
                    "sure",
                    "refus"
                )
            }
            // The index is reloaded only after the write, so the reload sees the refusal.
            relire(false)
        }
        return avant
    }

    /** Rétablit l'état exact mis en mémoire avant un refus immédiatement annulé. */
    fun retablir(artiste: String, titre: String, avant: AssociationLocale?) {
        val cle = Normalisation.cleAime(artiste, titre)
        associations =
            if (avant != null) {
                associations + (cle to avant.uri)
            } else {
                associations - cle
            }
        sources =
            if (avant != null) {
                sources + (cle to avant.source)
            } else {
                sources - cle
            }
        _associationsVersion.update { it + 1 }
        scope.launch {
            // With no previous row, the key is removed completely rather than written back.
            runCatching { if (avant != null) local.retablir(avant) else local.dissocier(cle) }
            relire(false)
        }
    }

    /**
     * Réattribue immédiatement à [nouvelle] les associations pointant vers [ancienne], puis
     * corrige le stockage local.
     */
    fun remplacerUri(ancienne: String, nouvelle: String) {
        // Identical uris would only bump the version for nothing.
        if (ancienne == nouvelle) return
        // Only keys pointing exactly at [ancienne] move. Their sources are left as they were.
        val cles = associations.filterValues { it == ancienne }.keys
        if (cles.isEmpty()) return
        associations = associations + cles.associateWith { nouvelle }
        _associationsVersion.update { it + 1 }
        scope.launch { runCatching { local.remplacerUri(cles, nouvelle) } }
    }

    /**
     * Retrouve la fiche de [id] dans l'index du moment ; à défaut, celle qui porte la même clé
     * audio que [avant], puis celle que [MemeFichier] juge identique à [avant]. [avant] vient
     * par défaut des disparitions récentes ([disparusRecents]).
     */
    fun retrouver(id: Long, avant: FichierIndexe? = disparusRecents[id]): FichierIndexe? {
        _fiches.value[id]?.let { return it }
        // Without an earlier record, only the id lookup is possible.
        avant ?: return null
        avant.cleAudio?.let { c ->
            _fiches.value.values.firstOrNull { it.cleAudio == c }?.let { return it }
        }
        // This is the last resort after the exact id and the audio key. The first match in map
        // order wins.
        return _fiches.value.values.firstOrNull { like ->
            MemeFichier.meme(avant.taille, avant.dureeMs, avant.sha256, like.taille, like.dureeMs, like.sha256)
        }
    }

    /**
     * Comment le titre est relié : la source portée par l'association, ou, à défaut, la
     * méthode d'appariement qui relie le fichier [id] au titre. Null si rien ne relie le
     * morceau à ce fichier.
     */
    fun sourceDe(artiste: String, titre: String, id: Long): SuggestionsAssociation.Source? {
        // A refused association is empty, so it falls through to the file-matching methods below.
        if (!associe(artiste, titre).isNullOrEmpty()) {
            // A missing or unrecognised source code counts as a manual link.
            return SuggestionsAssociation.Source.depuisCode(sources[Normalisation.cleAime(artiste, titre)])
                ?: SuggestionsAssociation.Source.MAIN
        }
        val fiche = _fiches.value[id] ?: return null
        val m = fiche.morceau() ?: return null
        val methode = IndexLocal.methode(m, artiste, titre, false)
        return when (methode) {
            IndexLocal.MethodeCorrespondance.ETIQUETTES -> SuggestionsAssociation.Source.CLE_EXACTE
            IndexLocal.MethodeCorrespondance.NOM_FICHIER -> SuggestionsAssociation.Source.NOM
            IndexLocal.MethodeCorrespondance.CLE_SOUPLE -> SuggestionsAssociation.Source.CLE_SOUPLE
            IndexLocal.MethodeCorrespondance.ASSOCIATION -> SuggestionsAssociation.Source.MAIN
        }
    }

    /**
     * L'uri du fichier associé à ce titre (clé « artiste|titre » normalisée), ou null si rien
     * n'est associé ou si l'association a été refusée.
     */
    fun associe(artiste: String, titre: String): String? =
        associations[Normalisation.cleAime(artiste, titre)]?.takeIf { it.isNotEmpty() }

    /**
     * L'association tenue en mémoire pour ce morceau (son uri, vide s'il est refusé, et sa source),
     * ou null s'il n'y en a pas ; lue sans la base, donc aussi depuis le fil principal.
     */
    fun associationDe(artiste: String, titre: String): AssociationLocale? {
        val cle = Normalisation.cleAime(artiste, titre)
        return associations[cle]?.let {
            AssociationLocale(cle, it, System.currentTimeMillis() / 1000, source = sources[cle] ?: "main")
        }
    }

    /**
     * Enregistre l'heure d'ouverture du morceau ; s'il n'est associé à aucun fichier, le met en
     * attente de rattachement.
     */
    fun noterOuvert(
        artiste: String,
        titre: String,
        appli: String,
    ) {
        // Blank titles are neither timestamped nor queued.
        if (titre.isBlank()) return
        val maintenant = System.currentTimeMillis() / 1000
        // Stored in seconds. ouvertLe treats 0 as never opened.
        prefs.edit().putLong(Normalisation.cleAime(artiste, titre), maintenant).apply()

        if (associe(artiste, titre) == null) {
            scope.launch {
                // Kept separate from the refresh below so that a failed queue write still lets
                // pending matches be reread, and vice versa.
                runCatching {
                    local.attendre(
                        AttenteRattachement(
                            Normalisation.cleAime(artiste, titre),
                            artiste,
                            titre,
                            maintenant,
                            appli,
                        ),
                    )
                }
                runCatching {
                    contexte.radios.etatTitres.relireAttentes()
                }
            }
        }
    }

    /** Date (secondes epoch) d'ouverture d'un titre, ou null s'il n'a jamais été écouté. */
    fun ouvertLe(
        artiste: String,
        titre: String,
    ): Long? = prefs.getLong(Normalisation.cleAime(artiste, titre), 0L).takeIf { it > 0 }

    // ── Lancement initial et surveillance en temps réel ────────────
    fun demarrer() {
        scope.launch {
            val t0 = SystemClock.elapsedRealtime()
            runCatching {
                _index.value = local.locaux().associate { it.cle to it.morceau }
            }
            runCatching {
                var liste = local.fichiers()
                // Complète la qualité des fiches qui n'en ont pas et l'enregistre.
                if (liste.any { it.qualite == null }) {
                    // Quality is computed only for records that lack it. If saving fails, the
                    // computed value is still used in memory and recomputed on the next start.
                    liste = liste.map { f ->
                        if (f.qualite != null) return@map f
                        val code = Qualite.encoder(Qualite.codes(f.biblio()))
                        val nouv = f.copy(qualite = code)
                        runCatching { local.majQualite(nouv.id, code) }
                        nouv
                    }
                }
                _fiches.value = liste.associateBy { it.id }
                // Fiches hors médiathèque (id négatif) : id → uri
                musique.dossiers.retenir(
                    liste.filter { it.id < 0 }.associate { it.id to it.uri },
                )
                musique.publier(liste.map { it.morceau() })
            }

            lireAssociations()
            // Completed even when the loads above failed, since each is wrapped in runCatching, so
            // anything waiting on it is never blocked by a read error.
            charge.complete(Unit)

            // Attend 3 s avant la relecture si l'index n'est pas vide
            if (_fiches.value.isNotEmpty()) delay(3000)
            relire()
        }
        // Re-scan auto quand la médiathèque change
        val gestionnaire = Handler(Looper.getMainLooper())
        val observeur = object : ContentObserver(gestionnaire) {
            override fun onChange(autoriser: Boolean) {
                // Only the latest change's reread is kept. A burst of notifications cancels the
                // earlier jobs instead of stacking rescans.
                relecture?.cancel()
                relecture =
                    scope.launch { relire(false) }
            }
        }
        // If registration fails, live rescans are lost, but the workers below are still scheduled.
        runCatching {
            contexte.contentResolver.registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, observeur)
            contexte.contentResolver.registerContentObserver(MediaStore.Files.getContentUri("external"), true, observeur)
        }
        // Planifie les workers de détection, d'analyse et de pochettes HD.
        fr.talraria.acemymusic.donnees.DetectionFichiersWorker.planifier(contexte)
        fr.talraria.acemymusic.donnees.AnalyseFichiersWorker.planifier(contexte)
        fr.talraria.acemymusic.donnees.PochettesHdWorker.planifier(contexte)
    }


    /** Vrai si le dernier parcours des dossiers date de plus de 30 s. */
    internal fun dossiersDus(): Boolean = SystemClock.elapsedRealtime() - dernierParcours > 30000L


    /** Déclenche manuellement une relecture de la médiathèque (parcours inclus). */
    fun rescanner() {
        scope.launch { relire() }
    }

    /** Relit l'intégralité de l'index. */
    suspend fun relire(dossiers: Boolean = true) {
        withContext(Dispatchers.IO) {
            // Sérialisation : une seconde relecture lancée pendant celle-ci attend sa fin.
            verrouRelire.withLock {
                // Rereading waits until the index has finished loading.
                charge.await()
                _parcours.value = true
                try {
                    relireSansVerrou(dossiers)
                } finally {
                    // Resets the flag even when rereading fails or is cancelled.
                    _parcours.value = false
                }
            }
        }
    }

    private fun FichierIndexe.morceau(): Morceau = Morceau(
        id = id,
        artiste = artiste,
        titre = titre,
        album = album,
        dureeMs = dureeMs,
        albumId = albumId,
        taille = taille,
        modifie = modifie,
        annee = annee,
        nom = nom,
    )

    private fun techniqueMediaStore(l: MusiqueLocale.LigneMedia): Pair<String?, Int?> {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(contexte, musique.uri(l.morceau.id))
            val avecJaquette = runCatching { retriever.embeddedPicture != null }
                .getOrDefault(false)
            // The sample rate key is only available from Android 12 (API 31).
            val frequence = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_SAMPLERATE)
                    ?.toIntOrNull()
            } else {
                null
            }
            // The album cover is looked up only when the file embeds a picture.
            val jaquette = if (avecJaquette) musique.jaquette(l.morceau.albumId) else null
            return Pair(jaquette, frequence)
        } catch (e: Exception) {
            return Pair(null, null)
        } finally {
            // A failed release is ignored so it cannot replace the returned result.
            runCatching { retriever.release() }
        }
    }

    private fun pochetteDossier(id: Long): String? {
        val dossier = File(contexte.filesDir, "pochettes").apply { mkdirs() }
        // The id is negated and written as 16 hex digits, so id 1 gives "ffffffffffffffff" and id
        // -255 gives "00000000000000ff".
        val cle = "%016x".format(-id)
        val fichier = File(dossier, "integree-$cle.jpg")
        // The cover is read and written only once; an existing file is reused.
        if (!fichier.isFile) {
            val octets = musique.dossiers.pochetteIntegree(id) ?: return null
            // A failed write returns null rather than a URI to a missing file.
            runCatching { fichier.writeBytes(octets) }.onFailure { return null }
        }
        return "content://${contexte.packageName}.images/p/integree-$cle"
    }

    /**
     * Relit la bibliothèque, **sans** verrou : compare le MediaStore (et, si
     * [dossiers], les dossiers suivis) à l'index, enregistre les écarts puis
     * reconstruit la carte locale.
     */
    private suspend fun relireSansVerrou(dossiers: Boolean) {
        // Monotonic clock, used only to measure how long this pass takes.
        val depart = SystemClock.elapsedRealtime()
        // Seconds since the epoch, used for `vu` and the report.
        val maintenant = System.currentTimeMillis() / 1000
        val fichesAvant = _fiches.value
        // Un MediaStore illisible interrompt la relecture, l'index restant tel quel.
        val mediastore = runCatching { musique.mediaStore() }.getOrElse { return }
        val dossiersParcourus: List<DossiersMusique.Parcouru>? = if (dossiers) {
            dernierParcours = SystemClock.elapsedRealtime()
            // A failed folder scan gives null, which is handled like no scan at all, not like
            // empty folders. `dernierParcours` is set before the scan, so it also counts failed
            // attempts.
            runCatching { musique.dossiers.parcourirDetaille(associations.values.filter { it.isNotEmpty() }) }.getOrNull()
        } else null
        // Un fichier des dossiers n'est retenu que si le MediaStore ne l'a pas
        // déjà au même nom et à la même taille.
        val ensembleMediastore = mediastore.map { it.morceau.nom.lowercase() to it.morceau.taille }.toSet()
        val dossiersSig = dossiersParcourus?.filterNot { (it.morceau.nom.lowercase() to it.morceau.taille) in ensembleMediastore }

        // Fiches comparées ce tour : celles du MediaStore, ou toutes si les
        // dossiers ont été parcourus.
        val fichesARelire = fichesAvant.values.filter { dossiersSig != null || it.source == "mediastore" }
        // Signature de ce qui est lu maintenant. Les dossiers n'ont pas
        // d'étiquettes : leur signature n'en porte pas.
        val nouveaute = mediastore.map {
            IndexFichiers.Signature(
                it.morceau.id, it.morceau.taille, it.morceau.modifie,
                IndexFichiers.etiquettes(avecAnnee(fichesAvant, it.morceau)),
            )
        } + (dossiersSig ?: emptyList()).map {
            IndexFichiers.Signature(it.morceau.id, it.morceau.taille, it.morceau.modifie)
        }
        // Signature du catalogue déjà indexé.
        val cache = fichesARelire.associate { fiche ->
            fiche.id to IndexFichiers.Signature(
                fiche.id, fiche.taille, fiche.modifie,
                // Étiquettes reconstruites depuis l'index, pour le MediaStore seulement.
                if (fiche.source == "mediastore")
                    IndexFichiers.etiquettes(fiche.morceau())
                else 0,
            )
        }
        val ecarts = IndexFichiers.ecarts(cache, nouveaute).let { brut ->
            // Un fichier du MediaStore qui y figure encore avec moins de 2 s de
            // durée n'est pas compté comme disparu.
            brut.copy(disparus = brut.disparus.filterNot { id ->
                fichesAvant[id]?.source == "mediastore" && musique.dureeMediaStore(id)?.let { it < 2000L } == true
            })
        }
        // Un fichier qu'il faut relire ce balayage : du neuf, ou un fichier modifié.
        val aRelire = (ecarts.nouveaux + ecarts.modifies).toHashSet()
        val lus = mutableListOf<FichierIndexe>()
        for (ligne in mediastore) {
            if (ligne.morceau.id !in aRelire) continue
            // Une année absente est lue dans le fichier, pour les MP3 seulement.
            val morceau = if (ligne.morceau.annee == null && AnneeFichier.mp3(ligne.morceau.nom, ligne.mime)) {
                ligne.morceau.copy(annee = AnneeFichier.lire(contexte, musique.uri(ligne.morceau.id)))
            } else {
                ligne.morceau
            }
            val (verifie, selection) = techniqueMediaStore(ligne)
            val uri = musique.uri(morceau.id).toString()
            // The first-seen time of a known file is kept; only a new id takes `maintenant`.
            val ancienVu = fichesAvant[morceau.id]?.vu ?: maintenant
            lus += FichierIndexe(
                id = morceau.id, uri = uri, nom = morceau.nom, dossier = ligne.dossier,
                taille = morceau.taille, modifie = morceau.modifie, dureeMs = morceau.dureeMs,
                artiste = morceau.artiste, titre = morceau.titre, album = morceau.album,
                albumId = morceau.albumId, annee = morceau.annee,
                IndexFichiers.cles(morceau).joinToString("\n"), mime = ligne.mime,
                IndexFichiers.format(morceau.nom, ligne.mime), IndexFichiers.debitKbps(morceau.taille, morceau.dureeMs, ligne.debitBps), selection,
                verifie,
                vu = ancienVu, source = "mediastore",
            )
        }
        // Fichiers des dossiers suivis absents du MediaStore. `vu` est repris
        // s'il existe, sinon `maintenant`.
        for (sig in dossiersSig ?: emptyList()) {
            if (sig.morceau.id !in aRelire) continue
            val m = sig.morceau
            val e = sig.entree
            val ancienVu = fichesAvant[m.id]?.vu ?: maintenant
            // The cover key is only set when the folder entry has a cover.
            val saveKey = if (e.pochette) pochetteDossier(m.id) else null
            lus += FichierIndexe(
                id = m.id, uri = sig.uri, nom = m.nom, dossier = sig.dossier,
                taille = m.taille, modifie = m.modifie, dureeMs = m.dureeMs,
                artiste = m.artiste, titre = m.titre, album = m.album,
                // albumId null : pas de pochette MediaStore.
                albumId = null, annee = m.annee,
                IndexFichiers.cles(m).joinToString("\n"), mime = e.mime,
                IndexFichiers.format(m.nom, e.mime),
                IndexFichiers.debitKbps(m.taille, m.dureeMs, e.debitBps), e.frequenceHz,
                saveKey,
                vu = ancienVu, source = "dossier",
            )
        }
        // Rattrapage unique des années des MP3 déjà indexés depuis le MediaStore.
        // Flag `annees-etiquettes-lues` posé après le premier passage : un seul
        // balayage lent, pas à chaque démarrage.
        if (mediastore.isNotEmpty() && !prefs.getBoolean("annees-etiquettes-lues", false)) {
            // Files already read this pass are skipped so the same id is not added to `lus` twice.
            val dejaRempli = lus.map { it.id }.toHashSet()
            for (fiche in fichesAvant.values) {
                if (fiche.source == "mediastore" && fiche.annee == null
                    && fiche.id !in dejaRempli
                    && fiche.id !in ecarts.disparus
                    && AnneeFichier.mp3(fiche.nom, fiche.mime)
                ) {
                    val annee = AnneeFichier.lire(contexte, Uri.parse(fiche.uri))
                    if (annee != null) {
                        lus += fiche.copy(annee = annee)
                    }
                }
            }
            // The flag is set after the loop even if some years were not found. It is only reached
            // with a non-empty MediaStore, so an unreadable one does not use up the single pass.
            prefs.edit().putBoolean("annees-etiquettes-lues", true).apply()
        }
        // Les identifiants ne sont accrochés ici que pour un petit lot de fichiers.
        if (lus.size <= 50) {
            for (i in lus.indices) lus[i] = IdentifiantsLocaux.avec(contexte, lus[i])
        }
        // Qualité encodée, et compteurs de lecture repris de l'index.
        for (i in lus.indices) {
            // Play counters come from the previous entry so a re-read never resets them. A new
            // file starts at 0 with no last play.
            val avant = fichesAvant[lus[i].id]
            lus[i] = lus[i].copy(
                qualite = Qualite.encoder(Qualite.codes(lus[i].biblio())),
                lectures = avant?.lectures ?: 0,
                derniereLecture = avant?.derniereLecture,
            )
        }
        // Fichier du MediaStore renommé ou déplacé sans autre changement : nom,
        // dossier, clés et qualité sont mis à jour.
        for (ligne in mediastore) {
            val fiche = fichesAvant[ligne.morceau.id] ?: continue
            // Files being re-read already have their new name. Only unchanged MediaStore files
            // whose name or folder differs go through here.
            if (fiche.id in aRelire || fiche.source != "mediastore"
                || (fiche.nom == ligne.morceau.nom && fiche.dossier == ligne.dossier)
            ) continue
            val renomme = fiche.copy(nom = ligne.morceau.nom, dossier = ligne.dossier)
            lus += renomme.copy(
                cles = IndexFichiers.cles(renomme.morceau()).joinToString("\n"),
                qualite = Qualite.encoder(Qualite.codes(renomme.biblio())),
            )
        }
        // Un fichier disparu qui revient à l'identique (cf. [MemeFichier]) sous
        // un nouvel id : l'ancienne adresse est remplacée par la nouvelle.
        for (id in ecarts.disparus) {
            val fiche = fichesAvant[id] ?: continue
            val remplacant = lus.firstOrNull {
                // The replacement must be a different id that is new in this pass.
                it.id != id && it.id in ecarts.nouveaux &&
                    MemeFichier.meme(fiche.taille, fiche.dureeMs, fiche.sha256, it.taille, it.dureeMs, it.sha256)
            }
            if (remplacant != null) remplacerUri(fiche.uri, remplacant.uri)
        }
        // With no difference and nothing read, the store, the flows and the published list are
        // left untouched.
        if (!ecarts.vide || lus.isNotEmpty()) {
            for (id in ecarts.disparus) {
                // The old entry is kept in `disparusRecents` before it leaves `_fiches`.
                fichesAvant[id]?.let { disparusRecents[id] = it }
            }
            runCatching { local.majFichiers(lus, ecarts.disparus) }
            // Gone ids are removed first and the entries read are added after, so an entry read
            // again overrides any removal.
            _fiches.update { fiches -> fiches - ecarts.disparus.toSet() + lus.associateBy { it.id } }
            musique.publier(_fiches.value.values.map { it.morceau() })
        }
        // Le drapeau ne se pose qu'une fois la planification effectivement posée.
        val empreintes = contexte.getSharedPreferences("empreintes", Context.MODE_PRIVATE)
        // While false, the whole MediaStore index is sent for fingerprinting. The flag is set only
        // after that request succeeds, so a failure retries the full set next time.
        val premierPlein = empreintes.getBoolean("index-planifie", false)
        val connus = runCatching { contexte.radios.typesFichiers.longs() }
            .getOrDefault(emptySet())
        // Première fois : tout l'index MediaStore ; ensuite, les seuls fichiers lus.
        val eclaires = (if (!premierPlein) _fiches.value.values else lus)
            .filter { it.source == "mediastore" && it.id !in connus }
            .takeIf { it.isNotEmpty() }
        if (eclaires != null) {
            runCatching { DepotEmpreintesAcoustid.de(contexte).planifier(eclaires.map { Uri.parse(it.uri) }) }
                .onSuccess {
                    if (!premierPlein) {
                        empreintes.edit().putBoolean("index-planifie", true).apply()
                    }
                }
        }
        runCatching {
            val corrections = contexte.radios.corrections
            corrections.majIndex(lus, ecarts.disparus, _fiches.value.values)
        }
        // Ids du catalogue APRÈS ce balayage : les importations et associations
        // ne retiennent que les fichiers encore présents.
        val catalogueOsIds = _fiches.value.keys
        val indexImports = runCatching { contexte.radios.rangement.index() }
            .getOrDefault(emptyMap())
            .filterValues { osId -> osId in catalogueOsIds }
        runCatching { suivreParCle() }
        val associees = associees().filterValues { osId -> osId in catalogueOsIds }
        val refusees = refusees()
        // The three inputs are combined with the usual 31 multiplier, and a fixed term is added
        // last. Any change to the imports, associations or refusals gives a new value and forces a
        // rebuild.
        var empreinteIndex = indexImports.hashCode()
        empreinteIndex = 31 * empreinteIndex + associees.hashCode()
        empreinteIndex = 31 * empreinteIndex + refusees.hashCode()
        empreinteIndex = 31 * empreinteIndex + 1004
        // The previous index is reused only when nothing was added, changed or removed, the inputs
        // fingerprint is unchanged and the index is not empty. Any other case rebuilds it from the
        // current catalogue.
        val nouvelIndex: Map<String, Long> = if (ecarts.vide && empreinteIndex == empreinteEntrees && _index.value.isNotEmpty()) {
            _index.value
        } else {
            IndexLocal.construire(
                // Chaque morceau porte les qualités de ses fichiers : le meilleur
                // fichier est choisi.
                MeilleurFichier.ordonner(
                    musique.morceaux.value,
                    _fiches.value.mapValues { it.value.biblio() },
                ),
                associees, indexImports,
            ).let { brute ->
                if (refusees.isEmpty()) brute
                else HashMap(brute).also { m ->
                    for (k in refusees) {
                        // A refused key is split at its first '|': for "a|b", the soft keys of "a"
                        // and "b" are removed as well.
                        m.remove(k)
                        // On ôte aussi toutes les clés souples du même morceau.
                        for (souple in IndexLocal.souples(k.substringBefore('|'), k.substringAfter('|'))) m.remove(souple)
                    }
                }
            }
        }
        // Stored only when it changed, to avoid a preferences write on every pass.
        if (empreinteIndex != empreinteEntrees) {
            empreintes.edit().putInt("empreinte-entrees", empreinteIndex).apply()
        }
        empreinteEntrees = empreinteIndex
        // The new index is published and saved only when it differs from the current one.
        if (nouvelIndex != _index.value) {
            _index.value = nouvelIndex
            runCatching {
                val fiches = _fiches.value
                local.remplacerLocaux(
                    nouvelIndex.map { (cle, osId) ->
                        MorceauLocal(cle, osId, fiches[osId]?.artiste ?: "", fiches[osId]?.titre ?: "")
                    }
                )
            }
        }
        _releve.value = Releve(
            maintenant,
            SystemClock.elapsedRealtime() - depart,
            _fiches.value.size,
            aRelire.size,
            ecarts.disparus.size,
        )
        // Des identifiants restent à lire : le rattrapage se poursuit.
        if (_fiches.value.values.any(IdentifiantsLocaux::aLire)) rattraperIdentifiants()
        // Les fichiers lus rejoignent la file d'analyse.
        if (aRelire.isNotEmpty()) {
            AnalyseFichiersWorker.planifier(contexte)
        }
        // Les clés audio manquantes sont calculées en arrière-plan.
        if (_fiches.value.values.any { it.cleAudio == null }) {
            // Audio keys are scheduled first; the library-wide fingerprint pass only runs once no
            // entry lacks one.
            ClesAudioWorker.planifier(contexte)
        } else {
            // Catalogue entièrement analysé : on ramasse les empreintes encore
            // manquantes.
            DepotEmpreintesAcoustid.planifierBibliotheque(contexte)
        }
        // Rattachement des morceaux fraîchement ajoutés, quand l'index était
        // déjà peuplé.
        if (fichesAvant.isNotEmpty() && ecarts.nouveaux.isNotEmpty()) {
            val nouveaux = ecarts.nouveaux.mapNotNull { _fiches.value[it] }
            rattacher(nouveaux, maintenant)
        }
    }

    /**
     * Complète l'année d'un morceau depuis sa fiche indexée, si celle-ci vient du MediaStore
     * et décrit le même fichier (même taille, même date de modification).
     */
    private fun avecAnnee(map: Map<Long, FichierIndexe>, morceau: Morceau): Morceau {
        if (morceau.annee != null) return morceau
        val indexe = map[morceau.id] ?: return morceau
        // The year is taken only from a MediaStore entry with the same size and date, and an
        // existing year is never overwritten.
        if (indexe.source != "mediastore" || indexe.taille != morceau.taille ||
            indexe.modifie != morceau.modifie
        ) return morceau
        return morceau.copy(annee = indexe.annee)
    }

    /**
     * Complète en local, par lots de 200, les identifiants des fiches qui en manquent, les
     * enregistre puis met à jour l'index des corrections. Un seul rattrapage tourne à la fois.
     */
    private fun rattraperIdentifiants() {
        // Skip if a catch-up is still running; a finished or absent job allows a new one.
        if (rattrapage?.isActive == true) return
        rattrapage = scope.launch(Dispatchers.IO) {
            do {
                // The lock keeps this batch from interleaving with a reread, so reading the
                // missing ids, saving them and publishing them happen together.
                val lots = verrouRelire.withLock {
                    val lus = _fiches.value.values
                        .filter(IdentifiantsLocaux::aLire)
                        .take(200)
                        .map { IdentifiantsLocaux.avec(contexte, it) }
                    // If saving fails, nothing is published and the empty result stops the loop,
                    // so memory never holds identifiers the store refused.
                    if (lus.isEmpty() || runCatching { local.majFichiers(lus, emptyList()) }.isFailure) {
                        emptyList()
                    } else {
                        _fiches.update { f -> f + lus.associateBy { it.id } }
                        lus
                    }
                }
                if (lots.isEmpty()) return@launch
                // A failure while updating corrections is ignored, and the next batch still runs.
                runCatching {
                    val corrections = contexte.radios.corrections
                    corrections.majIndex(lots, emptyList(), _fiches.value.values)
                }
            } while (lots.size >= 200)
        }
    }

    /** Note une écoute : compteur de lectures et date de la dernière écoute. */
    fun noterEcoute(id: Long) {
        // Seconds since the epoch.
        val quand = System.currentTimeMillis() / 1000
        _fiches.update { f ->
            f[id]?.let { s -> f + (id to s.copy(lectures = s.lectures + 1, derniereLecture = quand)) }
                ?: f
        }
        // Recorded asynchronously even if the id is not in memory, and any failure is ignored.
        scope.launch { runCatching { local.ecoute(id, quand) } }
    }

    /** Reporte les résultats d'analyse (BPM, volume, gain, crête, SHA-256) sur la fiche
     * indexée, puis les enregistre. */
    fun majAnalyse(f: FichierIndexe) {
        _fiches.update { m ->
            if (m[f.id] == null) m
            else m + (f.id to m.getValue(f.id).copy(
                bpm = f.bpm, bpmConfiance = f.bpmConfiance,
                volumeLufs = f.volumeLufs, gainDb = f.gainDb, crete = f.crete, sha256 = f.sha256,
            ))
        }
        runCatching { local.majAnalyse(f) }
    }

    /**
     * Remplace une clé audio dans le dépôt et, pour [fichier], dans la fiche en mémoire.
     * Rend le nombre d'entrées touchées.
     */
    fun remplacerCle(avant: String, apres: String, fichier: Long?): Int {
        val touches = local.remplacerCle(avant, apres, fichier)
        if (fichier != null) {
            _fiches.update { f ->
                val s = f[fichier] ?: return@update f
                // Only rewrite if the in-memory key is still the old one.
                if (s.cleAudio == avant) f + (fichier to s.copy(cleAudio = apres)) else f
            }
        }
        // Une clé changée peut modifier les associations suivies par clé : on rejoue le suivi.
        if (touches > 0) suivreParCle()
        return touches
    }

    /**
     * Promeut une clé audio stable sur une fiche déjà indexée. Le contrôle de signature
     * (taille, date de modification) évite de réécrire une métadonnée observée sur un fichier
     * différent.
     */
    fun majCle(f: FichierIndexe, cle: String, sha: String) {
        _fiches.update { m ->
            val s = m[f.id] ?: return@update m
            // If the size or modification date differs, the in-memory entry stays as it was.
            if (s.taille != f.taille || s.modifie != f.modifie) m
            else m + (f.id to s.copy(sha256 = sha, cleAudio = cle))
        }
        runCatching { local.majCle(f, cle, sha) }
    }

    /** Résolution d'identité connue pour un morceau, retrouvée par sa clé artiste/titre. */
    fun identite(
        artiste: String,
        titre: String,
    ): IdentiteFichiers.Resolution? =
        _identites.value[Normalisation.cleAime(artiste, titre)]

    /**
     * Rejoue le suivi par clé sur les associations enregistrées et l'index courant, et publie
     * le delta. Voir [SuiviAssociations] pour la mécanique. Rend vrai si des associations ont
     * été mises à jour.
     */
    fun suivreParCle(): Boolean {
        // If reading the store fails, nothing is published and the result is false.
        val liste = runCatching { local.associations() }.getOrNull() ?: return false
        val passe = SuiviAssociations.passe(liste, _fiches.value.values)
        // Publish and bump the version only when the states really changed, so observers can react
        // to the version.
        if (passe.etats != _identites.value) {
            _identites.value = passe.etats
            _associationsVersion.update { it + 1 }
        }
        if (passe.maj.isEmpty()) return false
        runCatching { local.majAssociations(passe.maj) }
        this.associations = this.associations + passe.maj.associate { it.cle to it.uri }
        // A second bump, so one call can raise the version by 2.
        _associationsVersion.update { it + 1 }
        return true
    }

    // --- Mutations ligne par ligne -----------------------------------------

    /** Enregistre l'empreinte recalculée d'un fichier, en mémoire puis dans Room. */
    fun majSha(id: Long, sha: String) {
        // An unknown id leaves the map unchanged, but the Room write is still launched.
        _fiches.update { it[id]?.let { f -> it + (id to f.copy(sha256 = sha)) } ?: it }
        scope.launch { runCatching { local.majSha(id, sha) } }
    }

    /** Retire des fichiers de l'index par id. */
    fun oublier(ids: Collection<Long>) {
        _fiches.update { it - ids.toSet() }
        musique.publier(_fiches.value.values.map { it.morceau() })
        // Re-reading starts only after the Room write, even if that write fails.
        scope.launch { runCatching { local.majFichiers(emptyList(), ids.toList()) }; relire(false) }
    }

    /** Replace des fichiers dans l'index. */
    fun remettre(l: List<FichierIndexe>) {
        if (l.isEmpty()) return
        _fiches.update { it + l.associateBy(FichierIndexe::id) }
        musique.publier(_fiches.value.values.map { it.morceau() })
        scope.launch { runCatching { local.majFichiers(l, emptyList()) }; relire(false) }
    }

    /** Détache les associations visant ces fichiers : elles sont lues, effacées,
     *  puis renvoyées pour [retablirAssociations]. */
    fun retirerAssociations(adresses: Set<String>): List<AssociationLocale> {
        val cles = SuppressionFichiers.associationsVisant(associations, adresses)
        if (cles.isEmpty()) return emptyList()
        // Associations are read before being deleted so they can be returned for restoring; a key
        // whose read fails is still deleted but cannot be restored.
        val detenues = cles.mapNotNull { runCatching { local.association(it) }.getOrNull() }
        associations = associations - cles
        sources = sources - cles
        // The associations map is a plain volatile field, so collectors learn of a change only
        // through this version counter.
        _associationsVersion.update { it + 1 }
        cles.forEach { cle -> runCatching { local.dissocier(cle) } }
        return detenues
    }

    /** Rétablit exactement les associations retirées, Room compris. */
    fun retablirAssociations(l: List<AssociationLocale>) {
        if (l.isEmpty()) return
        associations = associations + l.associate { it.cle to it.uri }
        sources = sources + l.associate { it.cle to it.source }
        _associationsVersion.update { it + 1 }
        l.forEach { a -> runCatching { local.retablir(a) } }
    }

    // --- Rattachement des fichiers aux titres en attente -------------------


    /**
     * Relie des fichiers tout juste indexés aux titres en attente. Décision dans
     * [Rattachement] ; une empreinte sûre associe directement, sinon un
     * rattachement est proposé.
     */
    private fun rattacher(nouveaux: List<FichierIndexe>, maintenant: Long) {
        // Attentes de moins d'un jour ; les plus anciennes sont purgées.
        val attentes = runCatching {
            // With the one-day window, 86400 means maintenant is counted in seconds.
            val depuis = maintenant - 86400L
            local.purgerAttentes(depuis)
            local.attentes(depuis)
        }.getOrElse { emptyList() }
            .map { Rattachement.Attente(it.artiste, it.titre, it.depuis, it.appli) }.toMutableList()
        for (f in nouveaux) {
            val m = f.morceau()
            var decision = Rattachement.decider(attentes, m, maintenant)
            // L'empreinte, si elle est sûre, l'emporte sur la décision par le nom ;
            // sans décision, elle parcourt toutes les attentes actives.
            val candidats = decision?.let { listOf(it.attente) } ?: Rattachement.actives(attentes, maintenant)
            val viaEmpreinte = runCatching {
                preuveEmpreinte(f, candidats)
            }.getOrNull()?.takeIf { it.certitude == Rattachement.Certitude.SURE }
            // A SURE fingerprint proof overrides the name-based decision; with neither, the file
            // is skipped.
            decision = viaEmpreinte ?: decision ?: continue
            // Removing the claimed wait keeps a later file in the same batch from matching it.
            attentes.remove(decision.attente)

            val evenement = if (viaEmpreinte != null) {
                // The previous association is read before it is overwritten so the event can carry
                // it.
                val avant = runCatching { local.association(decision.attente.cle) }.getOrNull()
                associerUri(
                    decision.attente.artiste, decision.attente.titre, f.uri,
                    "rattachement", SuggestionsAssociation.Source.EMPREINTE.code, "sure",
                )
                runCatching { local.finAttente(decision.attente.cle) }
                EvenementRattachement.Associe(decision.attente, f, avant)
            } else {
                // Cohérence de durée entre le fichier et la référence en cache du titre.
                val candidat = runCatching {
                    contexte.radios.obtenir.enCache(decision.attente.artiste, decision.attente.titre)
                }.getOrNull()
                // Rounds milliseconds to the nearest second, so 2499 ms gives 2 and 2500 ms gives
                // 3.
                val coherence = ReferenceObtenir.coherenceDuree(((f.dureeMs + 500) / 1000).toInt(), candidat)
                EvenementRattachement.Propose(
                    decision.attente, f,
                    decision.raison + coherence?.let { " · $it" }.orEmpty(),
                )
            }
            // Events accumulate and are never cleared here.
            _evenements.update { it + evenement }
        }
    }

    /**
     * Preuve acoustique (Chromaprint) : compare l'empreinte du fichier à celle du fichier déjà associé à
     * chaque candidat, puis laisse `RattachementEmpreinte` décider. Un candidat sans fichier associé, sans
     * empreinte, ou dont le fichier associé est ce même fichier, n'a pas de mesure (null).
     */
    private fun preuveEmpreinte(f: FichierIndexe, candidats: List<Rattachement.Attente>): Rattachement.Decision? {
        // An empty candidate list returns before the fingerprint store is opened.
        if (candidats.isEmpty()) return null
        val acousti = DepotEmpreintesAcoustid.de(contexte)
        // L'empreinte du fichier entrant — absente : aucune mesure n'est transmise.
        val mon = acousti.parSignature(f.uri, f.taille, f.modifie)?.brute()
        // With no fingerprint for the incoming file, the candidates still go to `decider`, but
        // with no measures.
        val preuves = if (mon == null) {
            emptyMap()
        } else {
            candidats.associateWith { candidat ->
                val cleCand = fichier(candidat.artiste, candidat.titre) ?: return@associateWith null
                // Le fichier lui-même n'est pas comparé à sa propre empreinte.
                val topo = _fiches.value[cleCand]?.takeUnless { it.id == f.id } ?: return@associateWith null
                val autre = acousti.parSignature(topo.uri, topo.taille, topo.modifie)?.brute()
                    ?: return@associateWith null
                ComparaisonChromaprint.comparer(mon, autre)
            }
        }
        return RattachementEmpreinte.decider(candidats, preuves, null)
    }

    /**
     * Associe un fichier par son empreinte acoustique et l'enregistre comme un événement annulable.
     * `precedente` est capté AVANT l'association : c'est lui qu'`annuler` rétablira.
     */
    fun associerParEmpreinte(attente: Rattachement.Attente, fichier: FichierIndexe) {
        // Capté avant l'association : c'est lui qu'`annuler` rétablira si l'adoption se révèle mauvaise.
        val precedente = runCatching { local.association(attente.cle) }.getOrNull()
        associerUri(
            attente.artiste, attente.titre, fichier.uri, "empreinte", SuggestionsAssociation.Source.EMPREINTE.code, "sure",
        )
        _evenements.update { it + EvenementRattachement.Associe(attente, fichier, precedente) }
    }

    /** Retire l'événement de la liste. */
    fun vu(ev: EvenementRattachement) {
        _evenements.update { it - ev }
    }

    /**
     * Annule un rattachement. Les associations en mémoire basculent immédiatement (avant la relecture),
     * puis l'association précédente est rétablie sur disque (ou l'association supprimée) et l'index relu.
     */
    fun annuler(ev: EvenementRattachement.Associe) {
        // The event is removed first, so it cannot be undone a second time while the coroutine
        // runs.
        vu(ev)
        val cle = ev.attente.cle
        // 1) Associations en mémoire : mise à jour immédiate (avant tout suspend).
        var courant = associations
        // The swap happens before the coroutine starts, so readers see the restored or removed
        // association right away, even while the disk write is still pending.
        courant = if (ev.precedente != null) courant + (cle to ev.precedente.uri) else courant - cle
        associations = courant
        sources = if (ev.precedente != null) sources + (cle to ev.precedente.source) else sources - cle
        // Bumping the version tells observers that the map changed. The map itself is not a flow.
        _associationsVersion.update { it + 1 }
        // 2) Persistance + attente, puis 3) relecture.
        scope.launch {
            // A failed restore, dissociation or wait record is swallowed here, so the index is
            // still reread.
            runCatching {
                if (ev.precedente != null) local.retablir(ev.precedente) else local.dissocier(cle)
                // L'attente n'est recréée que si elle ne vient pas de l'empreinte acoustique.
                if (ev.attente.appli != "empreinte") local.attendre(
                    AttenteRattachement(cle, ev.attente.artiste, ev.attente.titre, ev.attente.depuis, ev.attente.appli),
                )
            }
            // This runs whether or not the persistence above succeeded.
            relire(false)
        }
    }

    /** Accepte une proposition en associant le fichier à la chanson attendue. Sans choix explicite,
     *  n'accepte que si ce fichier est en cours d'écoute. */
    fun accepter(ev: EvenementRattachement.Propose, choisi: Boolean = false) {
        // Without an explicit choice, this returns silently and the proposal stays in the list.
        if (!choisi && !LecteurExtrait.estEcoute(ev.fichier.id)) return
        vu(ev)
        associerUri(ev.attente.artiste, ev.attente.titre, ev.fichier.uri, "rattachement", "attente", "forte")
    }

    /** Une association (artiste brut, titre brut, uri) prête à persister. */
    data class AAssocier(val artiste: String, val titre: String, val uri: String, val source: String, val confiance: String) {
        /**
         * The key is recomputed on every access, from the raw artist and title.
         */
        val cle get() = Normalisation.cleAime(artiste, titre)
    }

    /**
     * Ce que l'index a décidé lors d'un rattachement : une association posée automatiquement, ou une
     * proposition à confirmer.
     */
    sealed class EvenementRattachement {
        abstract val attente: Rattachement.Attente
        abstract val fichier: FichierIndexe

        /**
         * Un rattachement posé automatiquement que l'utilisateur peut défaire si le morceau est faux.
         * `precedente` (l'ancienne association, s'il y en avait une) est capté AVANT l'association : c'est
         * ce qu'`annuler` rétablit, ce qui défait aussi bien une association nouvelle qu'un remplacement.
         */
        data class Associe(override val attente: Rattachement.Attente, override val fichier: FichierIndexe, val precedente: AssociationLocale?) : EvenementRattachement()

        /** Proposition à confirmer : l'utilisateur peut l'accepter. */
        data class Propose(override val attente: Rattachement.Attente, override val fichier: FichierIndexe, val raison: String) : EvenementRattachement()
    }

    /** Relevé d'un passage : date, durée et décomptes des fichiers. */
    data class Releve(val le: Long, val ms: Long, val fichiers: Int, val relus: Int, val disparus: Int)
}

/**
 * Empreinte de ces fiches, de ce qui nomme et place chaque fichier seulement. Seeding with the size
 * and summing per-file hashes makes the result independent of iteration order. Example: two files
 * hashing to 10 and -3 give 2 + 10 - 3 = 9. Long addition wraps silently on overflow.
 */
internal fun signatureFiches(m: Map<Long, FichierIndexe>): Long {
    var s = m.size.toLong()
    for (e in m.values) {
        s += java.util.Objects.hash(e.id, e.uri, e.nom, e.dossier, e.artiste, e.titre, e.album, e.dureeMs, e.taille, e.modifie)
    }
    return s
}
