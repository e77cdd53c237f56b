package fr.talraria.acemymusic.donnees

import android.content.Context
import fr.talraria.acemymusic.coeur.AlbumMusicBrainz
import fr.talraria.acemymusic.coeur.AlbumsComplets
import fr.talraria.acemymusic.coeur.AlbumsMusicBrainz
import fr.talraria.acemymusic.coeur.CoherenceTags
import fr.talraria.acemymusic.coeur.Completude
import fr.talraria.acemymusic.coeur.FichierAlbum
import fr.talraria.acemymusic.coeur.Identifiant
import fr.talraria.acemymusic.coeur.ScoreTags
import fr.talraria.acemymusic.reseau.ClientMusicBrainz
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * Complétude des albums : quelles pistes d’un album MusicBrainz sont présentes
 * chez l’utilisateur.
 *
 * Le rapprochement ne consulte que les albums DÉJÀ en cache ; le chargement
 * réseau, lui, ne part QUE sur demande.
 */
class DepotAlbumsComplets(
    private val contexte: Context,
    private val musicBrainz: ClientMusicBrainz,
    private val index: IndexMusiqueLocale,
) {
    private val dossier = File(contexte.cacheDir, "albums")

    /** album (clé normalisée) → groupe retenu (releasegroup-id, ou "" = introuvable). */
    internal val prefs = contexte.getSharedPreferences("albums-complets", android.content.Context.MODE_PRIVATE)

    private val memoire = HashMap<String, AlbumMusicBrainz>()
    private val _version = MutableStateFlow(0)
    val version: StateFlow<Int> = _version.asStateFlow()

    fun cle(album: String): String = ScoreTags.normaliser(album)

    private fun fichier(rg: String) = File(dossier, "$rg.json")

    /**
     * Memory is checked first. A missing, unreadable or stale file yields null, and a stale album
     * is never put in memory.
     */
    fun enCache(rg: String): AlbumMusicBrainz? = synchronized(memoire) {
        memoire[rg]?.let { return it }
        val (album, tamponne) = runCatching {
            AlbumsMusicBrainz.depuisCache(fichier(rg).takeIf { it.isFile }?.readText())
        }.getOrNull() ?: return null
        if (!AlbumsMusicBrainz.frais(tamponne, System.currentTimeMillis())) return null
        memoire[rg] = album
        album
    }

    /**
     * Goes through enCache, so stale files are skipped. A missing folder gives an empty list.
     */
    fun tousEnCache(): List<AlbumMusicBrainz> =
        dossier.listFiles { f -> f.extension == "json" }
            ?.mapNotNull { enCache(it.nameWithoutExtension) }
            ?: emptyList()

    internal fun garder(a: AlbumMusicBrainz) {
        // An empty id is skipped because "" already means "no group" in prefs, and it would give a
        // file named ".json".
        if (a.releaseGroupId.isEmpty()) return
        // A failed disk write is ignored. The album still goes to memory and observers are still
        // notified.
        runCatching {
            dossier.mkdirs()
            fichier(a.releaseGroupId).writeText(
                AlbumsMusicBrainz.versCache(a, System.currentTimeMillis()),
            )
        }
        synchronized(memoire) { memoire[a.releaseGroupId] = a }
        // Each stored album bumps the version so collectors can recompute completeness.
        _version.value++
    }

    // --- Rapprochement local (sans appel réseau) ---

    fun groupe(album: String): String? =
        prefs.getString(cle(album), null)

    /** L’album du groupe mémorisé, depuis le seul cache interne (jamais le réseau). */
    fun albumEnCache(album: String): AlbumMusicBrainz? =
        groupe(album)?.takeIf { it.isNotEmpty() }?.let(::enCache)

    fun fichiersAlbum(
        fiches: Collection<FichierIndexe> = index.fiches.value.values,
    ): List<FichierAlbum> = fiches.map { fiche ->
        val ids = fiche.ids()
        FichierAlbum(
            id = fiche.id.toString(),
            artiste = fiche.artiste,
            titre = fiche.titre.takeIf {
                // The title is dropped when it only repeats the file name, e.g. "Intro.flac" with
                // title "Intro".
                it.trim() != fiche.nom.substringBeforeLast('.').trim()
            },
            dureeS = fiche.dureeMs?.takeIf { it > 0 }?.div(1000.0),
            mbRecording = ids[Identifiant.MB_RECORDING],
            mbReleasetrack = ids[Identifiant.MB_RELEASETRACK],
            acoustidRecordings = listOfNotNull(fiche.recordingMbid),
        )
    }

    fun completude(a: AlbumMusicBrainz, fichiers: List<FichierAlbum> = fichiersAlbum()): Completude {
        // Lowercased on both sides so MBID matching ignores case.
        val mbIds = a.pistes.mapTo(HashSet()) { it.recordingId.lowercase() }
        val artistes = a.pistes.map { it.artiste }.distinct()
        // Caches the artist test per artist string, so each distinct artist is compared with the
        // album's artists only once.
        val memeArtiste = HashMap<String, Boolean>()
        return AlbumsComplets.rapprocher(a, fichiers.filter { f ->
            f.mbRecording?.lowercase() in mbIds
                || f.acoustidRecordings.any { it.lowercase() in mbIds }
                // Filet pour tags partiels : même artiste qu’une piste de l’album.
                || memeArtiste.getOrPut(f.artiste.orEmpty()) {
                    // A null answer (undecidable) counts as the same artist. Only an explicit
                    // false rejects the file.
                    artistes.any { CoherenceTags.memeArtiste(f.artiste, it) != false }
                }
        })
    }

    /** Complétudes depuis le seul cache (pas de réseau). */
    suspend fun completudesEnCache(albums: Collection<String>): Map<String, Completude> =
        withContext(Dispatchers.Default) {
            // The file list is built once and shared by every album.
            val fiches = fichiersAlbum()
            albums.mapNotNull { albumTag ->
                val a = albumEnCache(albumTag) ?: return@mapNotNull null
                albumTag to completude(a, fiches)
            }.toMap()
        }

    // --- Chargement réseau (sur demande uniquement) ---

    internal suspend fun lire(url: String?): String? {
        if (url == null) return null
        // Exceptions and non-ok answers both give null, which callers turn into Indisponible.
        val reponse = runCatching { musicBrainz.get(url) }.getOrNull()
        return if (reponse?.ok == true) reponse.corps else null
    }

    sealed interface Issue {
        data class Trouve(val album: AlbumMusicBrainz) : Issue
        data object Introuvable : Issue
        /** Panne / non-2xx MB : NE JAMAIS marquer l’album comme « sans groupe ». */
        data object Indisponible : Issue
    }

    /**
     * Charge l’album de ce nom. Chemin : MBID de parution des fichiers → parution.
     * Sinon : groupe mémorisé, MBID de groupe des fichiers ou recherche sur
     * l’artiste le plus fréquent des pistes → parutions du groupe.
     * Échec transport / non-2xx ⇒ [Issue.Indisponible] (pas « introuvable » factice).
     */
    suspend fun charger(
        album: String,
        fichiers: List<FichierIndexe>,
        forcer: Boolean = false,
    ): Issue = withContext(Dispatchers.IO) {
        val mbIds = fichiers.mapNotNull { it.ids()[Identifiant.MB_ALBUM] }
        val memorise = groupe(album)?.takeIf { it.isNotEmpty() }

        if (!forcer && memorise != null) {
            // The remembered group is reused only if the files carry no release MBID or one of
            // them matches the cached release.
            enCache(memorise)?.takeIf { mbIds.isEmpty() || it.releaseId in mbIds }?.let {
                return@withContext Issue.Trouve(it)
            }
        }

        var retenu: AlbumMusicBrainz? = null

        // MBID de parution le plus fréquent : une seule requête.
        mbIds.groupingBy { it }.eachCount().entries.maxByOrNull { it.value }?.key?.let { mbid ->
            val corps = lire(AlbumsMusicBrainz.urlParution(mbid))
                ?: return@withContext Issue.Indisponible
            retenu = AlbumsMusicBrainz.lireParution(corps)
        }

        if (retenu == null) {
            // 1) Groupe : mémorisé, MBID des fichiers, sinon recherche sur l’artiste des pistes.
            var rg = memorise
            if (rg == null) {
                rg = fichiers.mapNotNull { it.ids()[Identifiant.MB_RELEASEGROUP] }
                    .groupingBy { it }.eachCount().entries.maxByOrNull { it.value }?.key
            }
            if (rg == null) {
                // Blank artists are ignored. Without any artist, no search is attempted.
                val artiste = fichiers.groupingBy { it.artiste.trim() }.eachCount()
                    .filterKeys { it.isNotEmpty() }
                    .entries.maxByOrNull { it.value }?.key
                    ?: return@withContext Issue.Introuvable // aucun artiste : on ne cherche pas à l’inventer
                val corps = lire(AlbumsMusicBrainz.urlRechercheGroupe(artiste, album))
                    ?: return@withContext Issue.Indisponible
                rg = AlbumsMusicBrainz.groupeRecherche(corps, artiste, album)
            }
            if (rg == null) {
                // An empty group records a real "not found", so later lookups skip this album.
                // Network failures return Indisponible before this point and never write it.
                prefs.edit().putString(cle(album), "").apply() // vrai échec métier : mémorisé
                return@withContext Issue.Introuvable
            }

            // 2) Parution retenue parmi celles du groupe, compte tenu des MBID des fichiers.
            val corps = lire(AlbumsMusicBrainz.urlParutionsGroupe(rg))
                ?: return@withContext Issue.Indisponible
            retenu = AlbumsMusicBrainz.retenue(AlbumsMusicBrainz.lireParutions(corps), mbIds)
            if (retenu == null) return@withContext Issue.Introuvable
        }

        // The group id is remembered even when the album came from the direct release lookup.
        prefs.edit().putString(cle(album), retenu.releaseGroupId).apply()
        garder(retenu)
        Issue.Trouve(retenu)
    }

    /**
     * Charge par groupe (cache, sinon réseau). Avec [parution], lit d’abord cette
     * parution ; sinon, ou à défaut, retient une parution du groupe.
     */
    suspend fun parGroupe(rg: String, parution: String?): AlbumMusicBrainz? = withContext(Dispatchers.IO) {
        enCache(rg)?.let { return@withContext it }
        // If the given release can't be read, loading falls back to the group's releases.
        parution?.let {
            AlbumsMusicBrainz.lireParution(lire(AlbumsMusicBrainz.urlParution(it)))
                ?.let { a -> garder(a); return@withContext a }
        }
        val corps = AlbumsMusicBrainz.urlParutionsGroupe(rg)
            ?.let { lire(it) } ?: return@withContext null
        AlbumsMusicBrainz.retenue(AlbumsMusicBrainz.lireParutions(corps))
            ?.also { garder(it) }
    }
}
