package fr.talraria.acemymusic.donnees

import android.content.Context
import android.content.SharedPreferences
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.EntreeFichierAIdentifier
import fr.talraria.acemymusic.coeur.EtatFichierAIdentifier
import fr.talraria.acemymusic.coeur.FichiersAIdentifier
import fr.talraria.acemymusic.coeur.Limiteur
import fr.talraria.acemymusic.coeur.ResultatAcoustid
import fr.talraria.acemymusic.coeur.ResultatTags
import fr.talraria.acemymusic.coeur.SourceTags
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import android.net.Uri
import android.util.Log
import fr.talraria.acemymusic.coeur.ChampTag
import fr.talraria.acemymusic.coeur.ChampsTags
import fr.talraria.acemymusic.coeur.DossiersSuivis
import fr.talraria.acemymusic.coeur.EcritureLocale
import fr.talraria.acemymusic.coeur.EcritureTags
import fr.talraria.acemymusic.coeur.ErreurTags
import fr.talraria.acemymusic.coeur.FichierAIdentifier
import fr.talraria.acemymusic.coeur.FiltreFichiersAIdentifier
import fr.talraria.acemymusic.coeur.ServiceCle
import fr.talraria.acemymusic.coeur.Surete
import java.util.concurrent.CancellationException
import fr.talraria.acemymusic.coeur.AcoustId
import fr.talraria.acemymusic.coeur.AppartenanceEmpreinte
import fr.talraria.acemymusic.coeur.DiscogsTags
import fr.talraria.acemymusic.coeur.EmpreinteTags
import fr.talraria.acemymusic.coeur.Identifiant
import fr.talraria.acemymusic.coeur.IdentifiantsMusicBrainz
import fr.talraria.acemymusic.coeur.NettoyageFichiers
import fr.talraria.acemymusic.coeur.PropositionTags
import fr.talraria.acemymusic.coeur.RequeteTags
import fr.talraria.acemymusic.coeur.SourcesTags
import fr.talraria.acemymusic.reseau.Http
import kotlinx.coroutines.delay
import fr.talraria.acemymusic.coeur.CleAudio
import fr.talraria.acemymusic.coeur.CoherenceTags
import fr.talraria.acemymusic.coeur.DecisionPochette
import fr.talraria.acemymusic.coeur.EtatSourceTags
import fr.talraria.acemymusic.coeur.PochetteIntegree
import fr.talraria.acemymusic.coeur.PochetteManuelle
import fr.talraria.acemymusic.coeur.SuiviClesAudio
import fr.talraria.acemymusic.coeur.ValeursTags
import java.io.InputStream
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import java.io.ByteArrayInputStream
import java.util.Locale
import fr.talraria.acemymusic.coeur.CorrectionProposee
import fr.talraria.acemymusic.coeur.DernierMot
import java.io.FileInputStream
import fr.talraria.acemymusic.coeur.EcritureFaite
import fr.talraria.acemymusic.coeur.JournalEcritures
import fr.talraria.acemymusic.coeur.RangementCorrection
import fr.talraria.acemymusic.coeur.menage.Operation
import fr.talraria.acemymusic.coeur.menage.ReglesOperations
import android.os.Environment
import fr.talraria.acemymusic.coeur.RangementLot

/**
 * Traitement des fichiers de musique trouvés sur le téléphone.
 */
class DepotCorrections(private val contexte: Context, private val local: DepotLocal) {
    private val dossier = File(contexte.filesDir, "corrections")
    private val dossierSecours = File(dossier, "secours")
    private val dossierPrepares = File(dossier, "prepares")
    private val flux = FluxFichiers(contexte)
    private val prefs: SharedPreferences = contexte.getSharedPreferences("corrections", Context.MODE_PRIVATE)
    val rangerCorrection: RangerCorrection by lazy { RangerCorrection(contexte) }
    internal val app: RadiosApp get() = contexte.applicationContext as RadiosApp

    /** Version à afficher dans les notes, purgée de son suffixe `-debug`. */
    private val version = "2026.11.28.6".removeSuffix("-debug")

    /**
     * Serialises loading, majIndex and marquer so each read-modify-write of _entrees sees the
     * previous one's result.
     */
    private val verrou = Mutex()
    private val _entrees = MutableStateFlow<Map<Long, EntreeFichierAIdentifier>>(emptyMap())
    /** Tableau observable : une entrée par fichier à corriger. */
    val entrees: StateFlow<Map<Long, EntreeFichierAIdentifier>> = _entrees.asStateFlow()

    // Vrai quand _entrees reflète la table locale : on ne relit le dépôt qu'au premier usage.
    @Volatile private var charge = false

    @Volatile private var pauseDiscogsJusqua = 0L

    // Rythme des requêtes, distinct par source : on ne bloque pas TheAudioDB parce que
    // Discogs répond mal.
    private val limiteTheAudioDb = Limiteur(SourceTags.THEAUDIODB.intervalleMs)
    private val limiteDiscogs = Limiteur(SourceTags.DISCOGS.intervalleMs)

    /** État de la file Discogs, observable. */
    private val _discogs = MutableStateFlow<EtatDiscogs?>(null)
    val discogs: StateFlow<EtatDiscogs?> = _discogs.asStateFlow()
    /** Résultat de la recherche de tags pour chaque fichier consulté, en session :
     *  `id → (…, resultat)`, ou `id → null` si on a cherché sans rien trouver. */
    private val _recherches = MutableStateFlow<Map<Long, Pair<Long, ResultatTags>?>>(emptyMap())
    val recherches: StateFlow<Map<Long, Pair<Long, ResultatTags>?>> = _recherches.asStateFlow()

    /** Résultat AcoustID par fichier consulté — `null` si on a cherché et rien trouvé.
     *  Façon `_recherches`. */
    private val _acoustid = MutableStateFlow<Map<Long, ResultatAcoustid?>>(emptyMap())
    val acoustid: StateFlow<Map<Long, ResultatAcoustid?>> = _acoustid.asStateFlow()

    /** Compteur pour les observateurs qui veulent relire le journal. */
    private val _versionJournal = MutableStateFlow(0)
    val versionJournal: StateFlow<Int> = _versionJournal.asStateFlow()

    /**
     * Callers must hold verrou; otherwise two first uses could both read the store and overwrite
     * each other's table.
     */
    private fun chargerSansVerrou() {
        if (charge) return
        // Any read failure yields an empty table, and charge is still set, so the store is not
        // reread for the rest of the session.
        _entrees.value = runCatching {
            local.aCorriger().associate {
                it.id to EntreeFichierAIdentifier(
                    it.id,
                    FichiersAIdentifier.decoder(it.raisons),
                    EtatFichierAIdentifier.depuisCode(it.etat),
                    it.le
                )
            }
        }.getOrElse { emptyMap() }
        charge = true
    }

    suspend fun charger() = withContext(Dispatchers.IO) { verrou.withLock { chargerSansVerrou() } }

    private fun ligne(e: EntreeFichierAIdentifier) =
        LigneACorriger(e.id, FichiersAIdentifier.encoder(e.raisons), e.etat.code, e.le)

    /** Aligne le tableau sur l'inventaire après un scan. *tous* n'est consulté qu'au premier
     *  passage : aux suivants c'est *ecrits*, le delta du scan. */
    suspend fun majIndex(
        ecrits: Collection<FichierIndexe>,
        disparus: Collection<Long>,
        tous: Collection<FichierIndexe>
    ) = withContext(Dispatchers.IO) {
        verrou.withLock {
            chargerSansVerrou()
            val premierPassage = !prefs.getBoolean("initial", false)
            var candidats = if (premierPassage) tous else ecrits
            // Returning before any write also leaves the "initial" mark unset, so a first scan
            // with no files tries the full inventory again next time.
            if (candidats.isEmpty() && disparus.isEmpty()) return@withLock
            // Seconds since the epoch, the unit stored in the entries' timestamps.
            val maintenant = System.currentTimeMillis() / 1000
            val table = _entrees.value
            // Construit la version du map sans la muter : _entrees.value reste immuable à
            // tout autre lecteur qui y accéderait en parallèle.
            val majeesLocales = mutableListOf<EntreeFichierAIdentifier>()
            // Only vanished ids already in the table are queued for deletion, so the local store
            // is never asked to remove rows it does not hold.
            val lues = disparus.filter(table::containsKey).toMutableList()
            for (f in candidats) {
                val entree = FichiersAIdentifier.maj(
                    table[f.id], f.id,
                    FichiersAIdentifier.raisons(f.biblio(), identifie = f.ids().identifie),
                    maintenant
                )
                when {
                    // A null from maj means the file no longer needs correcting; it is deleted
                    // only if it was listed, otherwise nothing is written.
                    entree == null -> if (f.id in table) lues += f.id
                    // Entries equal to the current ones are skipped, so an unchanged scan writes
                    // nothing.
                    entree != table[f.id] -> majeesLocales += entree
                }
            }
            val resultat = runCatching {
                local.majACorriger(majeesLocales.map(::ligne), lues)
            }
            if (resultat.isSuccess) {
                // Seulement si l'écriture a abouti : sinon le tableau divergerait de la table
                // locale et la marque « initial » sauterait l'inventaire complet.
                _entrees.value = (table - lues.toSet()) + majeesLocales.associateBy { it.id }
                if (premierPassage) prefs.edit().putBoolean("initial", true).apply()
            }
        }
    }

    /** Change l'état d'un fichier déjà présent au tableau. */
    suspend fun marquer(id: Long, etat: EtatFichierAIdentifier) = withContext(Dispatchers.IO) {
        verrou.withLock {
            chargerSansVerrou()
            // An id not in the table is ignored; marquer never adds a file.
            val entree = _entrees.value[id] ?: return@withLock
            val miseAJour = FichiersAIdentifier.marquer(entree, etat, System.currentTimeMillis() / 1000)
            // The local store is written first, and the observable table changes only if that
            // write succeeded.
            if (runCatching { local.majACorriger(listOf(ligne(miseAJour)), emptyList()) }.isSuccess) {
                _entrees.update { it + (id to miseAJour) }
            }
        }
    }

    /** Oublie la correction mémorisée du fichier : son entrée quitte le tableau. */
    suspend fun oublier(f: FichierIndexe) = withContext(Dispatchers.IO) {
        verrou.withLock {
            chargerSansVerrou()
            // As in marquer, the table changes only if the local store accepted the removal.
            if (f.id in _entrees.value && runCatching { local.majACorriger(emptyList(), listOf(f.id)) }.isSuccess) {
                _entrees.update { it - f.id }
            }
        }
    }

    // --- Observation ---

    // --- Liste des fichiers à identifier ---

    /** Fichiers à identifier, hors libres de droits et types écartés. */
    fun liste(
        fiches: Map<Long, FichierIndexe>, entrees: Map<Long, EntreeFichierAIdentifier>, filtre: FiltreFichiersAIdentifier = FiltreFichiersAIdentifier.TOUT,
    ): List<FichierAIdentifier> {
        val libres = app.libresDeDroits.libres()
        val aIgnorer = app.typesFichiers.longs()
        return FichiersAIdentifier.liste(
            fiches = fiches.values.filter { it.id !in libres && it.id !in aIgnorer }
                .map { it.biblio() to it.vu },
            etats = entrees.mapValues { it.value.etat },
            filtre, maintenantS = System.currentTimeMillis() / 1000,
            identifies = fiches.values.filter { it.ids().identifie }.map { it.id }.toSet(),
        )
    }

    /**
     * Marque le fichier comme ignoré ; rien n'est effacé.
     */
    suspend fun ignorer(f: FichierIndexe): Result<Unit> = withContext(Dispatchers.IO) {
        // Reloading and writing under the same lock keeps two concurrent calls from each starting
        // from a stale map and losing one change.
        verrou.withLock {
            chargerSansVerrou()
            // Times here are in seconds, like the "maintenant" passed in liste.
            val maintenant = System.currentTimeMillis() / 1000
            // A file with no entry yet starts as A_IDENTIFIER with its computed reasons, then gets
            // marked, so the saved row always carries reasons.
            val entree = _entrees.value[f.id]
                ?: EntreeFichierAIdentifier(
                    f.id, FichiersAIdentifier.raisons(f.biblio(), identifie = f.ids().identifie),
                    EtatFichierAIdentifier.A_IDENTIFIER, maintenant,
                )
            val modifiee = FichiersAIdentifier.marquer(entree, EtatFichierAIdentifier.IGNORE, maintenant)
            // The in-memory map changes only after the local write succeeds, so a failure leaves
            // memory matching storage.
            runCatching { local.majACorriger(listOf(ligne(modifiee)), emptyList()) }.onSuccess {
                _entrees.update { it + (f.id to modifiee) }
            }
        }
    }

    /**
     * Only mediastore files depend on folder tracking. Other sources always count as tracked.
     */
    fun suivi(f: FichierIndexe): Boolean = f.source != "mediastore" || DossiersSuivis.estSuivi(f.id)

    /**
     * "song.mp3" gives "mp3". "song" and "song." give an empty suffix and fall back to f.format.
     */
    fun extension(f: FichierIndexe): String = f.nom.substringAfterLast('.', "").ifEmpty { f.format }

    fun verdict(f: FichierIndexe): Surete = EcritureLocale.verdict(extension(f), suivi(f), EcritureAndroid.possible(contexte), dossierEcrivable(f))

    fun dossierEcrivable(f: FichierIndexe): Boolean = DossiersSuivis.estSuivi(f.id) && app.musique.dossiers.ecritureAutorisee(f.uri)

    private fun uri(f: FichierIndexe): Uri = Uri.parse(f.uri)

    /**
     * Cancellation is rethrown so that a cancelled coroutine stops instead of coming back as a
     * failed Result.
     */
    private fun <T> enClair(quoi: String, f: FichierIndexe, bloc: () -> T): Result<T> = try {
        Result.success(bloc())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        journaliser(quoi, f, e)
        // Déjà préparé pour l'écran : ne pas ré-emballer.
        Result.failure((e as? ErreurTags) ?: ErreurTags(EcritureLocale.messageErreur(e)))
    }

    private fun journaliser(quoi: String, f: FichierIndexe, t: Throwable) {
        Log.w("Corrections", "$quoi « ${f.nom} » (${f.taille} octets) : ${t.javaClass.simpleName}", t)
    }

    /** Supprime les fichiers préparés depuis plus d'un jour. */
    private fun rangerPrepares() {
        val limite = System.currentTimeMillis() - UNE_JOURNEE
        // listFiles returns null when the folder does not exist, and then nothing is deleted.
        dossierPrepares.listFiles()?.filter { it.lastModified() < limite }?.forEach { it.delete() }
    }

    // --- Lecture ---

    suspend fun lire(f: FichierIndexe): Lecture = withContext(Dispatchers.IO) {
        val format = EcritureTags.surete(extension(f)).format
        // Ce qu'Android a déjà. Un titre égal au nom du fichier n'apporte rien.
        val reference = mapOf(
            ChampTag.ARTISTE to f.artiste,
            ChampTag.TITRE to f.titre.takeUnless { it.trim() == f.nom.substringBeforeLast('.').trim() },
            ChampTag.ALBUM to f.album,
            ChampTag.ANNEE to f.annee,
        ).let(ChampsTags::tolerant)

        // Unknown or unsure formats are never opened locally, and the reader only sees what
        // Android indexed.
        if (format == null || !EcritureTags.surete(extension(f)).sure) Lecture(reference, null, depuisFichier = false)
        else try {
            flux.ouvrir(uri(f)).use { entree -> EcritureTags.lire(format, entree) }
                .let { Lecture(it.champs, it.pochette, depuisFichier = true) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            journaliser("lecture des tags", f, e)
            // A read failure still shows Android's tags, with a warning naming the cause.
            Lecture(reference, null, depuisFichier = false, EcritureLocale.messageErreur(e, "tags d'Android affichés."))
        }
    }

    // --- Discogs ---

    fun etatDiscogs(forcer: Boolean = false): EtatDiscogs {
        val maintenant = System.currentTimeMillis()
        val jeton = app.clesLocales.cle(ServiceCle.DISCOGS)
        val etat = EtatDiscogs(
            jeton = jeton,
            raison = if (jeton != null) "jeton saisi sur ce téléphone" else "aucun jeton Discogs : à saisir dans Réglages",
            le = maintenant,
        )
        _discogs.value = etat
        return etat
    }

    private suspend fun attendre(l: Limiteur) {
        val delai = l.reserver(System.currentTimeMillis())
        // A zero or negative delay from the limiter means the call can proceed at once.
        if (delai > 0) kotlinx.coroutines.delay(delai)
    }

    internal suspend fun lireSource(s: SourceTags, url: String, jeton: String?): String? {
        when (s) {
            SourceTags.MUSICBRAINZ -> {
                val r = app.musicBrainz.get(url)
                if (r.ok) return r.corps
                // A 404 means nothing was found, not a failure. Code 0 means the server was not
                // reached.
                if (r.code == 404) return null
                throw ErreurTags(
                    "MusicBrainz : " + (if (r.code != 0) "HTTP ${r.code}" else "injoignable"),
                )
            }

            SourceTags.THEAUDIODB -> {
                attendre(limiteTheAudioDb)
                val r = Http.get(url)
                if (r.ok) return r.corps
                if (r.code == 404) return null
                throw ErreurTags(
                    "TheAudioDB : " + (if (r.code != 0) "HTTP ${r.code}" else "injoignable"),
                )
            }

            SourceTags.DISCOGS -> {
                // A pause set by an earlier quota header or 429 holds every Discogs call, since
                // the field is volatile and shared. It runs before the per-request spacing below.
                val enAttente = pauseDiscogsJusqua - System.currentTimeMillis()
                if (enAttente > 0) delay(enAttente)
                attendre(limiteDiscogs)
                val token = jeton ?: throw ErreurTags("Discogs : sans jeton")
                val r = Http.getTiers(
                    url,
                    DiscogsTags.entetes(token, version),
                    listOf("X-Discogs-Ratelimit-Remaining"),
                )
                // Only a positive delay moves the shared deadline. Otherwise any pause already set
                // is kept.
                DiscogsTags.pauseLimiteMs(
                    r.entetes["X-Discogs-Ratelimit-Remaining"],
                ).takeIf { it > 0L }?.let { ms ->
                    pauseDiscogsJusqua = System.currentTimeMillis() + ms
                }
                if (r.code == 429) {
                    // Retry-After is clamped to 1–120 s, with 60 s when absent: a value of 300
                    // gives a 120 s pause, and 0 gives 1 s.
                    val secondes = (r.retryAfter ?: 60L).coerceIn(1L, 120L)
                    pauseDiscogsJusqua = System.currentTimeMillis() + secondes * 1000
                }
                // Handling continues below, so a 401 still reaches the error mapping after the
                // state is cleared.
                if (r.code == 401) {
                    // Jeton refusé : l'état Discogs est effacé
                    _discogs.value = null
                }
                // Code 0 means no response at all. Codes that have a known message throw, and any
                // other failure reads as no result.
                if (r.ok) return r.corps
                if (r.code == 0) throw ErreurTags("Discogs : injoignable")
                val message = DiscogsTags.messageErreur(r.code)
                if (message != null) throw ErreurTags(message)
                return null
            }

            // Les propositions de nettoyage ne viennent pas du réseau : sans objet ici
            SourceTags.NETTOYAGE -> return null
        }
    }
    /**
     * Every failure, including a missing token, comes back as null.
     */
    suspend fun lireDiscogs(url: String, jeton: String?): String? = try {
        lireSource(SourceTags.DISCOGS, url, jeton)
    } catch (e: Throwable) {
        null
    }
    fun requete(f: FichierIndexe, actuels: ChampsTags): RequeteTags {
        val (artiste, titre) = NettoyageFichiers.identite(
            actuels.artiste?.takeIf { !FichiersAIdentifier.artisteGenerique(it) },
            actuels.titre,
            f.nom,
        )
        return RequeteTags(
            artiste = artiste.ifEmpty { null },
            titre = SourcesTags.nettoyerTitre(titre.ifEmpty { actuels.titre })
                .ifEmpty { null },
            album = actuels.album,
            duree = (f.dureeMs / 1000.0).takeIf { it > 0.0 },
        )
    }
    fun nettoyage(f: FichierIndexe, actuels: ChampsTags): List<PropositionTags> {
        return SourcesTags.nettoyage(actuels, f.nom)
    }
    private suspend fun empreinteAcoustid(f: FichierIndexe): List<EmpreinteTags> {
        val resultat = try {
            DepotEmpreintesAcoustid.de(contexte).identifier(Uri.parse(f.uri))
        } catch (e: Throwable) {
            ResultatAcoustid.Erreur(e.message ?: "empreinte impossible")
        }
        // Every result is recorded, errors included, and it replaces any earlier entry for this
        // file id.
        _acoustid.update { it + (f.id to resultat) }
        val (artiste, titre) = AppartenanceEmpreinte.identiteIndex(f.artiste, f.titre, f.nom)
        return AcoustId.pourTags(
            resultat,
            artiste = artiste,
            titre = titre,
            dureeS = (f.dureeMs / 1000.0).takeIf { it > 0.0 },
        )
    }
    fun identifiantsAEcrire(
        f: FichierIndexe,
        p: PropositionTags?,
        albumOuTitreChange: Boolean,
        empreinte: Boolean,
    ): Map<Identifiant, List<String>?> {
        // This is a copy, so additions never reach the proposal's own map.
        val souhaites = HashMap(p?.identifiants?.valeurs ?: emptyMap())
        // Le recording proposé sert à retrouver l'identifiant AcoustID correspondant
        val recording = souhaites[Identifiant.MB_RECORDING]?.firstOrNull()
        // L'identifiant AcoustID n'est gardé que si la même lecture propose ce mbid
        (_acoustid.value[f.id] as? ResultatAcoustid.Trouve)?.propositions
            ?.firstOrNull {
                // The mbid match ignores case. Without a proposed recording, no AcoustID id is
                // added.
                recording != null && it.mbid.equals(recording, true) && it.acoustid.isNotEmpty()
            }
            ?.acoustid?.let { souhaites[Identifiant.ACOUSTID_ID] = listOf(it) }
        // Empreinte mémorisée pour ce fichier (retrouvée par sa signature), sinon celle de l'index
        val memoire = try {
            DepotEmpreintesAcoustid.de(contexte)
                .parSignature(f.uri, f.taille, f.modifie)?.empreinte
        } catch (e: Throwable) {
            null
        }
        // The remembered fingerprint wins; if the lookup failed, the index value is used.
        val chromaprint = memoire ?: f.chromaprint
        // The fingerprint is only written when there is a proposal to go with it.
        if (p != null && chromaprint != null) {
            souhaites[Identifiant.ACOUSTID_FINGERPRINT] = listOf(chromaprint)
        }
        return IdentifiantsMusicBrainz.aEcrire(
            f.ids(),
            IdentifiantsMusicBrainz.propres(souhaites),
            albumOuTitreChange,
            empreinte,
        )
    }

    suspend fun rechercher(
        f: FichierIndexe,
        actuels: ChampsTags,
        saisie: Pair<String, String>? = null,
    ): ResultatTags = withContext(Dispatchers.IO) {
        // La requête part du lexique ; une saisie manuelle non vide remplace artiste et titre.
        val initiale = requete(f, actuels)
        val demandee = if (saisie != null) initiale.copy(
            artiste = saisie.first.trim().replace(Regex("[\\s\\p{Z}]+"), " ").take(200)
                .ifEmpty { initiale.artiste },
            titre = saisie.second.trim().replace(Regex("[\\s\\p{Z}]+"), " ").take(200)
                .ifEmpty { initiale.titre },
        ) else initiale
        val req = demandee.copy(empreinte = empreinteAcoustid(f))
        // Un état par source en ligne ; Discogs sans jeton est marqué indisponible
        // avec sa raison. Les sources sont ensuite jouées en parallèle.
        val discogsAct = etatDiscogs()
        val etats = SourceTags.entries.filter { it.enLigne }.map { s ->
            if (s == SourceTags.DISCOGS && discogsAct.jeton == null)
                EtatSourceTags(s, false, discogsAct.raison)
            else SourcesTags.etat(s, true)
        }
        // If any source throws, coroutineScope cancels the other searches and rethrows, so no
        // partial result is stored.
        val parties = partiesRecherche(etats, req, this@DepotCorrections, discogsAct)
        val props = parties.flatMap { it.propositions }
        // A zero or negative duration gives null rather than 0 s; 215000 ms gives 215.0 s.
        val dureeS = f.dureeMs.takeIf { it > 0 }?.let { it / 1000.0 }
        val resultat = ResultatTags(
            SourcesTags.trier(props, dureeS) + nettoyage(f, actuels),
            parties.flatMap { it.etats },
            CoherenceTags.alertesEmpreinte(req.empreinte),
        )
        // Keyed by file id with the time in seconds, so a new search replaces the previous entry
        // for that file.
        _recherches.update { it + (f.id to (System.currentTimeMillis() / 1000L to resultat)) }
        // Le Veilleur mémorise la trouvaille : la prochaine
        // ouverture de la fiche n'a rien à rechercher.
        runCatching { app.recherchesAuto.noter(f, resultat) }
        resultat
    }

    /** Ce que les recherches automatiques ont déjà mémorisé pour ce morceau, ou null. */
    fun rechercheRecente(f: FichierIndexe): ResultatTags? =
        runCatching { app.recherchesAuto.recent(f) }.getOrNull()

    /** Le résultat mémorisé s'il existe, sinon une nouvelle recherche. */
    suspend fun rechercheAuto(f: FichierIndexe, actuels: ChampsTags): ResultatTags =
        rechercheRecente(f) ?: rechercher(f, actuels)

    /** Télécharge la pochette (8 Mio au plus) ; null si le téléchargement échoue
     *  ou si la réponse n'est pas une image. */
    suspend fun telechargerPochette(url: String): ByteArray? = withContext(Dispatchers.IO) {
        val tmp = File(contexte.cacheDir, "corrections-pochette")
        try {
            // 8_388_608 bytes is 8 × 1024 × 1024.
            val ok = Http.telecharger(url, tmp, 8_388_608L)
            // The temporary file is deleted on every path, including a rethrown exception.
            if (!ok) { tmp.delete(); null }
            else { val b = tmp.readBytes().takeIf { ValeursTags.typeImage(it) != null }; tmp.delete(); b }
        } catch (t: Throwable) { tmp.delete(); throw t }
    }

    /** La pochette retenue pour ce morceau (choisie, sinon trouvée automatiquement),
     *  ou null (titre vide, radio ou aucune). */
    fun pochetteDecidee(f: FichierIndexe): Pair<File, String>? {
        val (artiste, titre) = f.biblio().identite
        if (titre.isBlank() || app.pochettes.radioPourTitre(artiste, titre)) return null
        val cle = PochetteManuelle.cle(artiste, titre)
        // A manual choice counts only while its file still exists; otherwise the automatic one is
        // used.
        if (app.pochettes.choisies.value.containsKey(cle)) app.pochettes.fichier(cle).takeIf { fe -> fe.isFile }?.let { return it to "choisie" }
        return app.pochettes.fichierAutoDe(artiste, titre)?.let { it to "trouvée automatiquement" }
    }

    /** [PochetteIntegree.decider] appliqué aux octets de la pochette retenue et à
     *  la présence d'une pochette embarquée, lus hors du fil principal. */
    suspend fun decisionPochette(f: FichierIndexe): DecisionPochette = withContext(Dispatchers.IO) {
        PochetteIntegree.decider(
            verdict(f),
            pochetteDecidee(f)?.let { (fichier, _) -> runCatching { fichier.readBytes() }.getOrNull() },
            f.pochette != null,
        )
    }

    /** Les clés audio avant/après, calculées seulement pour le m4a ([CleAudio.format]),
     *  en deux lectures indépendantes : une lecture qui échoue donne null sans
     *  empêcher l'autre. Paire vide si elles ne sont pas à suivre. */
    private fun clesAudio(
        nom: String,
        avant: () -> InputStream,
        apres: () -> InputStream,
    ): Pair<String, String> {
        // Any format other than m4a, or an unknown one, gives the empty pair without reading
        // either stream.
        val fmt = CleAudio.format(nom)?.takeIf { it == "m4a" } ?: return "" to ""
        val a = runCatching { CleAudio.cleEtSha(fmt, avant).first }.getOrNull()
        val b = runCatching { CleAudio.cleEtSha(fmt, apres).first }.getOrNull()
        return if (SuiviClesAudio.aSuivre(a, b)) (a!! to b!!) else "" to ""
    }

    /**
     * toULong prints a negative id as unsigned, so the name never has a second dash: id -1 becomes
     * 18446744073709551615.
     */
    private fun base(f: FichierIndexe) = "${System.currentTimeMillis()}-${f.id.toULong()}"

    // ---------------- Préparation d'une modification ----------------

    /**
     * Prépare une modification par contenu complet : le fichier est copié
     * dans le dossier de secours, le contenu final est calculé en mémoire,
     * contrôlé, écrit dans le dossier des préparés puis relu pour vérifier
     * son empreinte. En cas d'échec, la copie de secours et le fichier
     * préparé sont supprimés, et l'erreur est journalisée.
     */
    suspend fun preparerOctets(
        f: FichierIndexe,
        nature: String,
        changements: List<String>,
        sources: String,
        calculer: (ByteArray) -> ByteArray,
        controle: (ByteArray, ByteArray) -> Unit,
    ): Result<EcriturePreparee> = withContext(Dispatchers.IO) {
        try {
            if (suivi(f) && !dossierEcrivable(f))
                throw ErreurTags("Fichier d'un dossier suivi : l'appli n'y a qu'un accès en lecture. Lecture seule. Dans « Aider à trouver mes fichiers », choisissez « Autoriser la modification de ce dossier » ; sinon corrigez-le sur le poste, ou mettez-le dans la bibliothèque musicale d'Android.")
            if (!suivi(f) && !EcritureAndroid.possible(contexte))
                throw ErreurTags("Android 9 ou plus ancien : l'appli n'a pas la permission d'écrire dans le stockage. Lecture seule.")
            // Le calcul garde tout le contenu en mémoire : on borne la taille
            // à la mémoire réellement allouable.
            val enMemoireMax = EcritureLocale.enMemoireMax(Runtime.getRuntime().maxMemory())
            val copieur = if (f.taille <= enMemoireMax) {
                flux.verifierEspace(dossier, f.taille, 2)
                dossierSecours.mkdirs()
                dossierPrepares.mkdirs()
                rangerPrepares()
                // The backup and the prepared file share one key, which pairs them by name.
                val cle = base(f)
                File(dossierSecours, "$cle.bin") to
                        File(dossierPrepares, "$cle.bin")
            } else {
                // Shifting right by 20 converts bytes to MiB; for example, a 67,108,864-byte limit
                // is reported as 64 Mo.
                val mo = enMemoireMax shr 20
                throw ErreurTags("fichier de plus de $mo Mo : à réparer sur le poste")
            }
            val (src, prepare) = copieur
            val preparee = try {
                val verrou = flux.copierVers(uri(f), src)
                val avant = src.readBytes()
                val apres = calculer(avant)
                // The check runs before any write to the prepared folder, so a rejected result
                // leaves nothing there.
                controle(avant, apres)
                prepare.writeBytes(apres)
                // Le contenu final est relu depuis le disque pour vérifier son empreinte.
                if (flux.empreinte(prepare) != EcritureLocale.empreinte(apres))
                    throw ErreurTags("contenu préparé illisible : rien n'est écrit")
                val ext = extension(f).lowercase(Locale.ROOT)
                val empreinte = EcritureLocale.empreinte(apres)
                // Factories are passed so that each read opens a fresh stream over the bytes.
                val cles = clesAudio(f.nom, { ByteArrayInputStream(avant) }, { ByteArrayInputStream(apres) })
                EcriturePreparee(
                    f, ext, prepare, empreinte,
                    verrou, src, nature, changements, sources, cles,
                )
            } catch (e: Throwable) {
                src.delete()
                prepare.delete()
                throw e
            }
            Result.success(preparee)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            journaliser("préparation ($nature)", f, e)
            // Any other error is wrapped, so a failed Result always carries an ErreurTags.
            Result.failure(e as? ErreurTags ?: ErreurTags(EcritureLocale.messageErreur(e)))
        }
    }

    suspend fun preparer(
        f: FichierIndexe,
        valeurs: Map<ChampTag, Any?>,
        pochette: ByteArray?,
        nature: String,
        changements: List<String>,
        sources: String,
        identifiants: Map<Identifiant, List<String>?> = emptyMap(),
    ): Result<EcriturePreparee> = withContext(Dispatchers.IO) {
        val quoi = "préparation ($nature)"
        try {
            val sure = verdict(f)
            // A format is used only when the verdict is sure; otherwise preparation fails with the
            // verdict's reason.
            val format = if (sure.sure) sure.format else null
            if (format == null) throw ErreurTags(sure.raison)
            flux.verifierEspace(dossier, f.taille, 2)
            dossierSecours.mkdirs(); dossierPrepares.mkdirs(); rangerPrepares()
            val base = base(f)
            val secours = File(dossierSecours, "$base.bin")
            val nouveau = File(dossierPrepares, "$base.bin")
            try {
                val taille = flux.copierVers(uri(f), secours)
                // Tags are read from the backup copy, not from the source uri.
                val det = EcritureTags.preparer(format, { FileInputStream(secours) }, valeurs, pochette, nouveau, identifiants)
                val cles = clesAudio(f.nom, { FileInputStream(secours) }, { FileInputStream(nouveau) })
                Result.success(EcriturePreparee(f, format, nouveau, det.empreinte, taille, secours, nature, changements, sources, cles))
            } catch (t: Throwable) {
                // Any failure after this point deletes both the backup and the prepared file, so
                // no stray copies are left, then lets the outer handler log and wrap the error.
                secours.delete()
                nouveau.delete()
                throw t
            }
        } catch (ce: CancellationException) {
            // Cancellation is rethrown rather than turned into a failed Result, so the coroutine
            // stops instead of logging a cancellation as a tag error.
            throw ce
        } catch (t: Throwable) {
            journaliser(quoi, f, t)
            Result.failure(t as? ErreurTags ?: ErreurTags(EcritureLocale.messageErreur(t)))
        }
    }

    fun abandonner(p: EcriturePreparee) {
        p.secours.delete()
        p.nouveau.delete()
    }

    suspend fun appliquer(p: EcriturePreparee, serie: Long? = null, relire: Boolean = true): Result<String> = withContext(Dispatchers.IO) {
        // The mutex allows only one write to be applied at a time.
        val resultat: Result<String> = verrou.withLock {
            val quoi = "écriture (${p.nature})"
            try {
                Result.success(appliquerSansVerrou(p, serie, relire))
            } catch (ce: CancellationException) {
                throw ce
            } catch (t: Throwable) {
                journaliser(quoi, p.fiche, t)
                Result.failure(if (t is ErreurTags) t else ErreurTags(EcritureLocale.messageErreur(t)))
            } finally {
                // The prepared file is deleted whether the write succeeds or fails; the backup is
                // kept.
                p.nouveau.delete()
            }
        }
        // Hors du verrou : les tags connus du fichier réécrit sont oubliés
        if (resultat.isSuccess && p.nature == "tags") {
            // A failure to forget known tags is swallowed so it cannot turn a successful write
            // into a failure.
            runCatching { app.tagsConnus.oublier(listOf(p.fiche.id)) }
        }
        resultat
    }

    // --- État dérivé ---

    fun regleALaMain(id: Long): Boolean {
        val corrigee = CorrectionProposee.corrige(_entrees.value[id], app.journal.toutes().any { it.id == id && it.nature == "tags" })
        return DernierMot.regle(corrigee, app.controles.verifie(id))
    }

    /** Écrit la copie préparée dans le fichier vivant, la contrôle, puis la
     *  consigne au journal. En cas d'échec, la copie de secours est remise. */
    private fun appliquerSansVerrou(p: EcriturePreparee, serie: Long?, relire: Boolean): String {
        val uri = uri(p.fiche)
        // Garde d'empreinte : le fichier a pu changer depuis l'aperçu.
        if (flux.empreinte(uri) != p.empreinteAvant) {
            abandonner(p)
            throw ErreurTags("le fichier a changé depuis l'aperçu : rien n'est écrit")
        }
        val faite = EcritureFaite(
            p.fiche.id,
            p.fiche.nom,
            p.nature,
            System.currentTimeMillis() / 1000,
            p.secours.name,
            p.empreinteAvant,
            p.empreinteNouveau,
            p.changements,
            p.sources,
            p.cles.first,
            p.cles.second,
        )
        // Passing a series groups this operation with others; null starts a new series of one.
        val operation = ReglesOperations.depuisEcriture(faite, serie ?: app.journal.nouvelleSerie())
            .copy(fait = false)
        // The operation is journaled unconfirmed before the live file is touched, so an
        // interrupted write still leaves a record naming the backup copy. It is confirmed only
        // after the written file passes the fingerprint check.
        app.journal.ajouter(listOf(operation))
        try {
            flux.ecrireDepuis(uri, p.nouveau)
            if (flux.empreinte(uri) != p.empreinteNouveau) {
                throw ErreurTags("contrôle : le fichier relu n'est pas celui écrit")
            }
        } catch (e: Throwable) {
            journaliser("écriture (${p.nature})", p.fiche, e)
            // L'entrée du journal n'est retirée que si la remise est contrôlée.
            val remis = try {
                flux.ecrireDepuis(uri, p.secours)
                flux.empreinte(uri) == p.empreinteAvant
            } catch (e1: Throwable) {
                journaliser("remise du fichier d'origine", p.fiche, e1)
                false
            }
            // The entry stays in the journal unless the backup was rewritten and its fingerprint
            // matches the original, so Undo can still find it.
            if (remis) {
                app.journal.retirer(listOf(operation))
            }
            val suite = if (remis) {
                "fichier d'origine remis."
            } else {
                "fichier d'origine à remettre : copie de secours ${p.secours.name} (↶ Annuler)."
            }
            // An ErreurTags keeps its own message with the outcome appended; other errors are
            // formatted with the same outcome.
            throw ErreurTags(
                if (e is ErreurTags) "${e.message} ; $suite"
                else EcritureLocale.messageErreur(e, suite)
            )
        }
        if (p.cles.first.isNotEmpty()) {
            app.clesAudio.suivre(p.cles.first, p.cles.second, p.fiche.id)
        }
        app.journal.confirmer(operation)
        if (p.nature == "tags") {
            val entree = FichiersAIdentifier.corrige(_entrees.value[p.fiche.id], p.fiche.id, faite.le)
            val resultat = runCatching {
                local.majACorriger(listOf(ligne(entree)), emptyList())
            }
            // The in-memory entry follows the stored one only if local persistence succeeded. A
            // failure here is ignored and the write still reports success.
            if (resultat.isSuccess) {
                _entrees.update { it + (entree.id to entree) }
            }
        }
        // Bumped for every nature, so journal observers refresh after any confirmed write.
        _versionJournal.value++
        if (relire) {
            app.locaux.rescanner()
        }
        // Any nature other than "tags" or "duree" is reported as an embedded cover.
        return when (p.nature) {
            "tags" -> "Tags écrits et contrôlés (audio identique)."
            "duree" -> "Durée réparée et contrôlée (audio identique)."
            else -> "Pochette intégrée et contrôlée (audio identique)."
        }
    }

    fun journal(): List<EcritureFaite> = app.journal.ecritures()

    suspend fun derniereEcriture(f: FichierIndexe): Pair<EcritureFaite, Boolean>? =
        withContext(Dispatchers.IO) {
            val e = app.journal.derniereEcriture(f.id)?.versEcriture() ?: return@withContext null
            // If the fingerprint cannot be read, null is passed and annulable decides from that.
            e to JournalEcritures.annulable(e, flux.runCatching { empreinte(uri(f)) }.getOrNull())
        }

    /** Dernière correction d'un morceau (toutes ses opérations, dans l'ordre), et
     * si elle est encore annulable ; null si jamais corrigé. L'empreinte du
     * fichier n'est lue que si la correction comporte une écriture. */
    suspend fun derniereCorrection(f: FichierIndexe): Pair<List<Operation>, Boolean>? =
        withContext(Dispatchers.IO) {
            val operations = RangementCorrection.derniereCorrection(app.journal.toutes(), f.id)
            if (operations.isEmpty()) return@withContext null
            val indiceCf = operations.indexOfFirst { c -> c.ecriture }
            val empreinte = if (indiceCf >= 0) {
                flux.runCatching { empreinte(uri(f)) }.getOrNull()
            } else null
            operations to RangementCorrection.annulable(operations, f.nom, f.dossier, empreinte)
        }

    /**
     * Annule une correction en reprenant la copie de secours enregistrée.
     *
     * Deux cas distincts :
     *  - le fichier a déjà l'état « avant » : on ne réécrit rien, l'écriture est
     *    seulement retirée du journal ;
     *  - sinon, on reprend la copie de secours. On refuse cependant un fichier qui a
     *    changé depuis la correction, sauf si l'écriture attend encore d'être faite
     *    dans le journal. Après la reprise, le fichier est contrôlé ; si le contrôle
     *    échoue, le fichier corrigé est remis.
     */
    suspend fun annuler(f: FichierIndexe, e: EcritureFaite, relire: Boolean = true): IssueAnnulation =
        withContext(Dispatchers.IO) {
            // Undo work runs under verrou, one operation at a time.
            verrou.withLock { annulerSousVerrou(f, e, relire) }
        }

    private suspend fun annulerSousVerrou(
        f: FichierIndexe,
        e: EcritureFaite,
        relire: Boolean,
    ): IssueAnnulation {
        // Holds a copy of the corrected file so it can be put back if the check after writing
        // fails; the finally block always deletes it.
        val travail = File(dossierPrepares, "annulation-${base(f)}.bin")
        return try {
            val uri = uri(f)
            val actuel = flux.empreinte(uri)
            if (actuel == e.empreinteAvant) {
                // Le fichier est déjà tel qu'avant : on retire l'écriture du journal
                // sans réécrire le fichier.
                app.journal.retirer(
                    app.journal.toutes().filter {
                        it.ecriture && it.id == e.id && it.secours == e.secours
                    },
                )
                journalChange()
                return IssueAnnulation.Faite("Fichier déjà tel qu'avant la correction.")
            }
            // While the journal entry is not yet marked done, the change check is skipped, because
            // the correction may not have reached the file yet.
            val aConfirmer = app.journal.toutes().any {
                it.ecriture && it.id == e.id && it.secours == e.secours && !it.fait
            }
            if (!aConfirmer && !JournalEcritures.annulable(e, actuel)) {
                // Le fichier a changé depuis la correction : on ne l'écrase pas.
                return IssueAnnulation.Erreur(
                    "Le fichier a changé depuis la correction : Annuler n'est plus possible.",
                )
            }
            val source = File(dossierSecours, e.secours).takeIf { it.isFile }
            // The backup must hash to the "before" fingerprint; otherwise the restore would write
            // content other than the original.
            if (source == null || flux.empreinte(source) != e.empreinteAvant) {
                return IssueAnnulation.Erreur("Copie de secours absente ou abîmée.")
            }
            flux.verifierEspace(dossier, f.taille, 1)
            dossierPrepares.mkdirs()
            // Must run before writing, because the check below restores from this copy.
            flux.copierVers(uri, travail)
            try {
                flux.ecrireDepuis(uri, source)
            } catch (ex: SecurityException) {
                // Nothing has been written and the journal is untouched, so the caller can retry
                // once access is granted.
                return IssueAnnulation.Accord  // l'écriture demande l'accord de l'utilisateur
            }
            // Checked again after writing. On a mismatch the corrected file is put back and the
            // journal entry is kept.
            if (flux.empreinte(uri) != e.empreinteAvant) {
                flux.ecrireDepuis(uri, travail)
                return IssueAnnulation.Erreur(
                    "Contrôle après annulation échoué : le fichier corrigé est remis.",
                )
            }
            app.journal.retirer(
                app.journal.toutes().filter {
                    it.ecriture && it.id == e.id && it.secours == e.secours
                },
            )
            if (SuiviClesAudio.aSuivre(e.cleApres, e.cleAvant)) {
                app.clesAudio.suivre(e.cleApres, e.cleAvant, f.id)
            }
            // Le fichier redevient « à identifier ».
            if (e.nature == "tags") {
                val entree = _entrees.value[f.id]
                if (entree != null) {
                    val rendue = FichiersAIdentifier.marquer(
                        entree,
                        EtatFichierAIdentifier.A_IDENTIFIER,
                        System.currentTimeMillis() / 1000,
                    )
                    // The in-memory map is updated only if the store update succeeded, so the two
                    // stay in step. A store failure does not stop the undo from being reported as
                    // done.
                    if (runCatching { local.majACorriger(listOf(ligne(rendue)), emptyList()) }.isSuccess) {
                        _entrees.update { it + (rendue.id to rendue) }
                    }
                }
            }
            journalChange()
            if (relire) app.locaux.rescanner()
            IssueAnnulation.Faite("Fichier remis tel qu'il était avant la correction.")
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: Throwable) {
            journaliser("annulation", f, ex)
            IssueAnnulation.Erreur(EcritureLocale.messageErreur(ex, "le fichier n'a pas été remis."))
        } finally {
            travail.delete()
        }
    }

    /** S'il y a déjà un autre fichier du même nom dans ce dossier, on numérote plutôt qu'écraser. */
    fun nomLibre(f: FichierIndexe, voulu: String): String {
        val dejaLa = app.locaux.fiches.value.values
            .filter {
                // The file itself is excluded, so keeping its own name does not get it numbered.
                it.id != f.id &&
                    RangementLot.dossierPropre(it.dossier).equals(
                        RangementLot.dossierPropre(f.dossier),
                        true,
                    )
            }
            .map { it.nom.lowercase(Locale.ROOT) }.toSet()
        var nom = voulu
        var num = 2
        // The search is case-insensitive, and each number is applied to the original name. For
        // example, if "a.mp3" and "a (2).mp3" are taken, the names tried are avecNumero(voulu, 2)
        // and then avecNumero(voulu, 3).
        while (nom.lowercase(Locale.ROOT) in dejaLa) {
            nom = RangementLot.avecNumero(voulu, num)
            num++
        }
        return nom
    }

    /**
     * Renomme le fichier et le déplace au besoin dans un autre dossier, puis attend que
     * le téléphone connaisse le nouveau chemin avant de relire l'index.
     */
    suspend fun renommer(
        f: FichierIndexe, nouveau: String, dossier: String = f.dossier,
        serie: Long? = null, sources: String = "",
    ): Boolean {
        // Rien n'est fait pour un fichier suivi, ni s'il ne change ni de nom ni de dossier.
        if (suivi(f)) return false
        // Folders are compared after dossierPropre and without regard to case.
        if (nouveau == f.nom && RangementLot.dossierPropre(dossier).equals(
                RangementLot.dossierPropre(f.dossier), true,
            )
        ) return false
        val domaine = app.rangement.renommer(f.id, f.nom, f.dossier, nouveau, dossier, serie, sources)
        if (!domaine) return false
        journalChange()
        // Attend que le téléphone connaisse le nouveau chemin.
        val chemin = "${Environment.getExternalStorageDirectory().absolutePath}/" +
            "${RangementLot.dossierPropre(dossier)}/$nouveau"
        // The index is reread only after the media store knows the new path, so the reread sees
        // the renamed file.
        app.musique.attendreMediaStore(f.id, chemin)
        app.locaux.relire(false)
        return true
    }

    internal fun journalChange() {
        // Each journal change bumps the version, so observers of _versionJournal are notified.
        _versionJournal.value = _versionJournal.value + 1
    }

    /** Lecture des champs et de la pochette intégrée d'un fichier. */
    data class Lecture(val champs: ChampsTags, val pochette: ByteArray?, val depuisFichier: Boolean,
                       val erreur: String? = null)

    /** Proposition d'identification AcoustID (par empreinte). */
    data class Reconnu(
        val artiste: String, val titre: String, val par: String,
        val album: String? = null, val annee: Int? = null,
    )

    /**
     * Reconnaît le morceau par son EMPREINTE (AcoustID), sans dépendre du tag.
     * Le résultat AcoustID est mémorisé pour le fichier. Renvoie la première
     * proposition de score suffisant ayant un titre et un artiste, sinon null.
     */
    suspend fun reconnaitre(f: FichierIndexe): Result<Reconnu?> = withContext(Dispatchers.IO) {
        /**
         * Any fingerprinting failure, including a thrown exception, becomes an Erreur result so
         * that it is still recorded below. The function therefore always returns success, with
         * null when nothing is recognized.
         */
        val resultat = try {
            DepotEmpreintesAcoustid.de(contexte).identifier(uri(f))
        } catch (e: Throwable) {
            ResultatAcoustid.Erreur(e.message ?: "empreinte impossible")
        }
        /**
         * Stored before branching, so errors and unmatched results also replace the previous entry
         * for this file id.
         */
        _acoustid.update { it + (f.id to resultat) }
        when (resultat) {
            is ResultatAcoustid.Trouve -> {
                // Takes the first qualifying proposal in the order returned, which is not
                // necessarily the highest score. A score of exactly 0.5 qualifies, and a blank
                // title or artist is skipped even when its score is high.
                val prop = resultat.propositions
                    .firstOrNull { it.score >= SCORE_AUTO && it.titre.isNotBlank() && it.artiste.isNotBlank() }
                if (prop != null) {
                    Result.success(
                        Reconnu(
                            artiste = prop.artiste, titre = prop.titre,
                            par = "AcoustID (score ${prop.score100} %)",
                            album = prop.album, annee = prop.annee,
                        ),
                    )
                } else Result.success(null)
            }
            else -> Result.success(null)
        }
    }

    /** Écriture de tags préparée sur un fichier, avec sa copie de secours. */
    class EcriturePreparee(
        val fiche: FichierIndexe,
        val format: String,
        internal val nouveau: File,
        internal val empreinteNouveau: String,
        internal val empreinteAvant: String,
        internal val secours: File,
        val nature: String,
        val changements: List<String>,
        val sources: String,
        internal val cles: Pair<String, String> = "" to "",
    )

    data class EtatDiscogs(val jeton: String?, val raison: String, val le: Long)

    sealed class IssueAnnulation {
        data object Accord : IssueAnnulation()

        data class Erreur(val message: String) : IssueAnnulation()

        data class Faite(val message: String) : IssueAnnulation()
    }

    companion object {
        private const val JOURNAL = "Corrections"
        const val NATURE_DUREE = "duree"
        const val NATURE_POCHETTE = "pochette"
        const val NATURE_TAGS = "tags"
        const val SCORE_RECONNU = 0.5
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms.
         */
        private const val UNE_JOURNEE = 24L * 60 * 60 * 1000
        /** Score AcoustID (0–1) à partir duquel une proposition est retenue (50 / 100). */
        const val SCORE_AUTO = 0.5
    }
}
