package fr.talraria.acemymusic.donnees

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.coeur.ChampTag
import fr.talraria.acemymusic.coeur.DossiersSuivis
import fr.talraria.acemymusic.coeur.EcritureLocale
import fr.talraria.acemymusic.coeur.Identifiant
import fr.talraria.acemymusic.coeur.chromaprint.CompressionChromaprint
import fr.talraria.acemymusic.coeur.menage.AnalyseDoublons
import fr.talraria.acemymusic.coeur.menage.CacheDoublons
import fr.talraria.acemymusic.coeur.menage.DoublonsFichiers
import fr.talraria.acemymusic.coeur.menage.Durees
import fr.talraria.acemymusic.coeur.menage.FicheMenage
import fr.talraria.acemymusic.coeur.menage.LotEnCours
import fr.talraria.acemymusic.coeur.menage.SansConflitSources
import fr.talraria.acemymusic.coeur.menage.SanteBibliotheque
import fr.talraria.acemymusic.coeur.menage.SanteBibliotheque.Bilan
import fr.talraria.acemymusic.coeur.menage.TypeMenage
import fr.talraria.acemymusic.coeur.menage.albumReel
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * Données du ménage de la bibliothèque : le bilan des constats, l'analyse des doublons et le lot
 * en cours, conservé sur disque pour être repris.
 */
class DepotMenage(private val contexte: Context) {

    private val app: RadiosApp get() = contexte.getRadios()
    private val prefs: SharedPreferences = contexte.getSharedPreferences("menage", Context.MODE_PRIVATE)

    // -- Le bilan, coûteux à calculer : une seule passe à la fois, mise en cache ---------------

    private val _bilan = MutableStateFlow<Bilan?>(null)
    val bilan: StateFlow<Bilan?> = _bilan.asStateFlow()

    private val verrou = Mutex()

    /**
     * Cache des analyses de doublons, lu du disque au premier besoin et réécrit après chaque
     * analyse.
     */
    private var cacheDoublons: CacheDoublons? = null

    /**
     * Les fiches et le nombre d'empreintes calculées lors de la dernière analyse des doublons :
     * tant qu'aucun des deux n'a changé, l'analyse est réutilisée.
     */
    @Volatile
    private var derniereEntree: Pair<Map<Long, FichierIndexe>, Int>? = null

    private val fichierDoublons = File(contexte.filesDir, "menage-doublons.bin")

    /** La dernière analyse des doublons, `null` tant qu'aucune n'a été faite. */
    private val _doublons = MutableStateFlow<AnalyseDoublons?>(null)
    val doublons: StateFlow<AnalyseDoublons?> = _doublons.asStateFlow()

    /** Avancée de l'examen des doublons : `(analysés, total)`, `null` au repos. */
    private val _examenDoublons = MutableStateFlow<Pair<Int, Int>?>(null)
    val examenDoublons: StateFlow<Pair<Int, Int>?> = _examenDoublons.asStateFlow()

    /** Réglage « regrouper », conservé dans les préférences. */
    private val _regrouper = MutableStateFlow(prefs.getBoolean("regrouper", false))
    val regrouper: StateFlow<Boolean> = _regrouper.asStateFlow()

    fun regrouper(v: Boolean) {
        // apply writes in the background, while the flow is updated at once.
        prefs.edit().putBoolean("regrouper", v).apply()
        _regrouper.value = v
    }

    /**
     * `album_artist` et genre, lus dans MediaStore (API 30 et plus), par identifiant de morceau.
     * Vide en cas d'échec.
     */
    private fun extras(): Map<Long, Pair<String, String>> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return emptyMap()
        return runCatching {
            val map = HashMap<Long, Pair<String, String>>()
            contexte.contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ALBUM_ARTIST, MediaStore.Audio.Media.GENRE),
                null, null, null,
            )?.use { c ->
                while (c.moveToNext()) {
                    // Null columns become empty strings. An id present with "" is therefore
                    // distinct from an absent id, which gives null to null.
                    map[c.getLong(0)] = (c.getString(1) ?: "") to (c.getString(2) ?: "")
                }
            }
            map
        }.getOrDefault(emptyMap())
    }

    /**
     * L'instantané des fiches indexées, complété par les extras MediaStore et les empreintes
     * déjà connues.
     */
    fun fiches(): List<FicheMenage> {
        val extras = extras()
        val index = DepotEmpreintesAcoustid.de(contexte)
        val androidR = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
        val aDecider = app.typesFichiers.longs()
        return app.locaux.fiches.value.values.map { f ->
            val local = f.source == "mediastore" && DossiersSuivis.estSuivi(f.id).not()
            val (albumArtist, genre) = extras[f.id] ?: (null to null)
            val entree = index.parSignature(f.uri, f.taille, f.modifie) ?: index.parCle(f.cleAudio)
            // The extension comes from the name, for example "piste.flac" gives "flac". A name
            // without a dot falls back to the format.
            val extension = f.nom.substringAfterLast('.', "").ifEmpty { f.format }
            FicheMenage(
                f.biblio().let { b ->
                    val album = albumReel(b.album, f.dossier)
                    if (album == b.album) b else b.copy(album = album)
                },
                f.dossier,
                albumArtist,
                genre,
                f.sha256 ?: entree?.sha256,
                entree?.empreinte
                    ?.takeIf { f.id !in aDecider }
                    ?.let { CompressionChromaprint.decompresser(it)?.second },
                local && androidR,
                local && androidR && EcritureLocale.verdict(extension, false, true).sure,
                f.vu,
                f.pochette == null &&
                    runCatching { app.corrections.pochetteDecidee(f) != null }.getOrDefault(false),
                f.id in aDecider,
                app.clesAudio.actuelle(f.cleAudio),
            )
        }
    }

    /**
     * Les champs faisant autorité pour chaque fiche : la fiche elle-même si le morceau est
     * identifié par MusicBrainz ou réglé à la main, sinon les tags connus.
     */
    private fun autorite(ff: List<FicheMenage>): Map<Long, Map<ChampTag, Any?>> =
        ff.mapNotNull { f ->
            val fichier = app.locaux.fiche(f.id) ?: return@mapNotNull null
            val champs = if (fichier.ids()[Identifiant.MB_RECORDING] != null ||
                app.corrections.regleALaMain(fichier.id)
            ) {
                mapOf(
                    ChampTag.TITRE to f.fiche.titre, ChampTag.ARTISTE to f.fiche.artiste,
                    ChampTag.ALBUM to f.fiche.album, ChampTag.ARTISTE_ALBUM to (f.artisteAlbum ?: f.fiche.artisteAlbum),
                    ChampTag.ANNEE to f.fiche.annee, ChampTag.ANNEE_ALBUM to f.fiche.anneeAlbum,
                    ChampTag.GENRE to f.genre,
                )
            } else {
                app.tagsConnus.de(fichier.id)?.champs()
            }
            // Fiches with no indexed file, or with no known fields, are left out of the map.
            f.id to (champs ?: return@mapNotNull null)
        }.toMap()

    /**
     * L'analyse des doublons, réutilisée tant que les fiches et le nombre d'empreintes calculées
     * n'ont pas changé.
     */
    suspend fun analyserDoublons(): AnalyseDoublons = withContext(Dispatchers.Default) {
        // calculer takes the same lock, so the two passes never overlap. The cacheDoublons field
        // is only read or set while this lock is held.
        verrou.withLock {
            app.locaux.pret()
            // The input is captured before the analysis runs. If the fiches change meanwhile, the
            // stored input no longer matches and the next call analyses again.
            val entree = app.locaux.fiches.value to DepotEmpreintesAcoustid.de(contexte).etat.value.calculees
            // Reuse requires the very same fiches map instance, not an equal one, and the same
            // count of computed fingerprints. Any new snapshot forces a fresh analysis.
            _doublons.value?.takeIf { derniereEntree?.let { it.first === entree.first && it.second == entree.second } == true }
                ?.let { return@withLock it }
            val cache = cacheDoublons()
            val analyse = try {
                // The isActive check lets the analysis stop early when the coroutine is cancelled.
                // Whatever the cache gained up to then is still saved below.
                DoublonsFichiers.analyser(fiches(), cache) { isActive }
            } finally {
                // Enregistré même en cas d'annulation.
                enregistrer(cache)
            }
            _doublons.value = analyse
            derniereEntree = entree
            analyse
        }
    }

    /** Le cache des doublons, lu du disque au premier passage. */
    private fun cacheDoublons(): CacheDoublons = cacheDoublons ?: (
        runCatching { DataInputStream(FileInputStream(fichierDoublons).buffered()).use { CacheDoublons.lire(it) } }
            .getOrNull() ?: CacheDoublons()
        ).also { cacheDoublons = it }

    private fun enregistrer(c: CacheDoublons) {
        // Nothing is written unless the cache records a change.
        if (c.change.not()) return
        runCatching {
            // The cache is written to a temporary file and then renamed, so an interrupted write
            // leaves the previous file in place.
            val tmp = File(fichierDoublons.parentFile, fichierDoublons.name + ".tmp")
            DataOutputStream(FileOutputStream(tmp).buffered()).use { c.ecrire(it) }
            tmp.renameTo(fichierDoublons)
        }
        // Les erreurs d'écriture sont ignorées.
    }

    /** Calcule les constats et les filtre par les sources en conflit. Suspend : une seule passe
     *  à la fois. Le bilan est publié une première fois avant l'examen des doublons. */
    suspend fun calculer(): Bilan = withContext(Dispatchers.Default) {
        verrou.withLock {
            app.locaux.pret()
            val regroupement = if (_regrouper.value) "Music/acemymusic" else null
            val durees = Durees(app.durees.mesures(), app.durees.ignores(), app.durees.remplacements())
            val fiches = fiches()

            val detecteurs = SanteBibliotheque.detecteurs(
                System.currentTimeMillis() / 1000,
                app.rangement.identifications(),
                regroupement,
                durees,
            )
            val aDecider = app.typesFichiers.longs()

            // Les morceaux en attente de décision sont écartés des détecteurs d'artiste d'album
            // et d'année/genre.
            val sansDecision = fiches.filter { it.id !in aDecider }
            val encheres = autorite(fiches)
            val detectes = detecteurs
                .filterKeys { it != TypeMenage.DOUBLONS }
                .mapValues { (type, d) ->
                    val visibles = if (type == TypeMenage.ARTISTE_ALBUM || type == TypeMenage.ANNEE_GENRE) {
                        sansDecision
                    } else {
                        fiches
                    }
                    SansConflitSources.filtrer(type, d.detecter(visibles), encheres)
                }
            // Le bilan garde le dernier examen des doublons tant qu'il n'y en a pas de nouveau.
            val doublons = _bilan.value?.constats?.get(TypeMenage.DOUBLONS)
            val bilan = Bilan(
                if (doublons == null) detectes else detectes + (TypeMenage.DOUBLONS to doublons),
                fiches.size,
            )
            _bilan.value = bilan
            // Puis l'examen des doublons, avec son avancée publiée.
            val cache = cacheDoublons()
            System.nanoTime()
            val analyse = try {
                DoublonsFichiers.detecter(fiches, cache, { f, t -> _examenDoublons.value = f to t }) { isActive }
            } finally {
                // Progress is cleared even when the examination is cancelled or fails.
                _examenDoublons.value = null
                enregistrer(cache)
            }
            _doublons.value = AnalyseDoublons(analyse)
            val final = Bilan(detectes + (TypeMenage.DOUBLONS to analyse), fiches.size)
            _bilan.value = final
            final
        }
    }

    // -- Le lot en cours : survie au tué de processus ------------------------------------------

    private val fichierLot = File(contexte.filesDir, "menage-lot.json")
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * A lot left from an earlier process is restored at construction. A missing or undecodable
     * file gives null.
     */
    private val _enCours = MutableStateFlow<LotEnCours?>(
        runCatching { json.decodeFromString(LotEnCours.serializer(), fichierLot.readText()) }.getOrNull()
    )
    val enCours: StateFlow<LotEnCours?> = _enCours.asStateFlow()

    fun noterEnCours(l: LotEnCours?) {
        // The in-memory value is published before any disk write, so it is updated even if the
        // write fails.
        _enCours.value = l
        runCatching {
            // A lot with no remaining items counts as finished. Its file is deleted and the state
            // returns to null.
            if (l == null || l.restants.isEmpty()) {
                fichierLot.delete()
                _enCours.value = null
            } else {
                // The lot goes through a temporary file and a rename, so a process killed
                // mid-write does not leave a truncated lot.
                val tmp = File(fichierLot.parentFile, fichierLot.name + ".tmp")
                tmp.writeText(json.encodeToString(LotEnCours.serializer(), l))
                tmp.renameTo(fichierLot)
            }
        }
    }

    /** Le type du lot en cours, s'il se reconnaît. */
    fun typeEnCours(): TypeMenage? {
        val nom = _enCours.value?.type ?: return null
        // A stored type whose name matches no TypeMenage entry gives null.
        return TypeMenage.entries.firstOrNull { it.name == nom }
    }

    fun uri(id: Long): Uri = app.musique.uri(id)

    fun etatEmpreintes(): StateFlow<EtatEmpreintes> = DepotEmpreintesAcoustid.de(contexte).etat
}
