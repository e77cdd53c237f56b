package fr.talraria.acemymusic.donnees

import android.content.Context
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.radios
import fr.talraria.acemymusic.coeur.DossiersSuivis
import fr.talraria.acemymusic.coeur.Limiteur
import fr.talraria.acemymusic.coeur.MusicBrainz
import fr.talraria.acemymusic.coeur.PochetteHd
import fr.talraria.acemymusic.coeur.PochetteHd.Candidat
import fr.talraria.acemymusic.coeur.PochetteHd.Decompte
import fr.talraria.acemymusic.coeur.PochetteHd.Empreinte
import fr.talraria.acemymusic.coeur.PochetteHd.EtatFichier
import fr.talraria.acemymusic.coeur.PochetteHd.Source
import fr.talraria.acemymusic.coeur.PochetteHd.Trouvee
import fr.talraria.acemymusic.reseau.Http
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Inventaire des pochettes intégrées aux fichiers et recherche, auprès de
 * plusieurs sources, de versions haute résolution de la même image.
 */
class PochettesHd(private val contexte: Context) {

    private val app: RadiosApp get() = contexte.radios
    internal val dossier = File(contexte.filesDir, "pochettes").apply { mkdirs() }
    private val fichierEtat = File(contexte.filesDir, "pochettes-hd.json")
    private val ser = MapSerializer(Long.serializer(), EtatFichier.serializer())
    private val json = Json { ignoreUnknownKeys = true }

    private val verrou = Mutex()
    private val passage = Mutex()

    /**
     * A missing or unreadable state file gives an empty map, so the next inventory decodes every
     * picture again.
     */
    private val _etats = MutableStateFlow(
        runCatching { json.decodeFromString(ser, fichierEtat.readText()) }.getOrDefault(emptyMap()),
    )

    val etats: StateFlow<Map<Long, EtatFichier>> = _etats.asStateFlow()

    private val _version = MutableStateFlow(0L)

    /** S'incrémente à chaque changement des pochettes haute résolution. */
    val version: StateFlow<Long> = _version.asStateFlow()

    internal val _enCours = MutableStateFlow<String?>(null)

    /** Le travail en cours sur les pochettes, ou null. */
    val enCours: StateFlow<String?> = _enCours.asStateFlow()

    /** Nombre de requêtes réseau de la dernière recherche. */
    @Volatile
    var requetes: Int = 0
        /**
         * Counts both page requests and image downloads.
         */
        private set

    private fun compter() {
        synchronized(this) { requetes++ }
    }

    private val itunes = Limiteur(3000) // 20 requêtes par minute
    private val deezer = Limiteur(500)

    /**
     * The id is written as 16 hex digits with leading zeros, so every name matches the pattern in
     * fichierParNom. For example, 255 becomes hd-00000000000000ff.
     */
    internal fun nom(id: Long): String = "hd-" + java.lang.Long.toHexString(id).padStart(16, '0')

    internal fun fichierHd(id: Long): File = File(dossier, nom(id) + ".jpg")

    /** Le fichier de la version haute résolution d'après son nom, s'il existe. */
    fun fichierParNom(n: String): File? {
        // Only names of exactly that form are accepted, so no other name is ever turned into a
        // path under dossier.
        if (!n.matches(Regex("^hd-[0-9a-f]{16}$"))) return null
        return File(dossier, "$n.jpg").takeIf { it.isFile }
    }

    /** L'adresse de la version haute résolution, si elle existe. */
    fun pour(id: Long): String? {
        val etat = _etats.value[id] ?: return null
        etat.hd ?: return null
        // The query carries the file's date, so the address changes whenever the file is
        // rewritten.
        return fichierHd(id).takeIf { it.isFile }?.let {
            "content://${contexte.packageName}.images/p/${nom(id)}?v=${it.lastModified()}"
        }
    }

    /** Quoi afficher dans les écrans : la version haute résolution, à défaut l'originale. */
    fun affichee(f: FichierIndexe): String? = pour(f.id) ?: f.pochette

    /** Les octets de la version haute résolution, pour les écrire dans le fichier. */
    fun octets(id: Long): ByteArray? {
        // Both the file and a recorded hd are required. A file left behind without state is not
        // returned.
        val fichier = fichierHd(id).takeIf { it.isFile && _etats.value[id]?.hd != null } ?: return null
        return runCatching { fichier.readBytes() }.getOrNull()
    }

    internal fun ecrire() {
        // Writing a temporary file and then renaming it means a write cut short never replaces the
        // previous state file with a partial one.
        val tmp = File(fichierEtat.parentFile, fichierEtat.name + ".tmp")
        tmp.writeText(json.encodeToString(ser, _etats.value))
        tmp.renameTo(fichierEtat)
    }

    private suspend fun maj(id: Long, f: (EtatFichier?) -> EtatFichier?) {
        verrou.withLock {
            // f may run more than once if the compare-and-set loses, so it must have no side
            // effects.
            while (true) {
                val vieux = _etats.value
                val nouveau = f(vieux[id])?.let { vieux + (id to it) } ?: (vieux - id)
                if (_etats.compareAndSet(vieux, nouveau)) break
            }
            // The write to disk happens inside the lock, so the saved file follows the same order
            // as the changes in memory.
            withContext(Dispatchers.IO) { ecrire() }
        }
    }

    /** Le fichier audio porte maintenant la version haute résolution : plus rien à copier. */
    suspend fun noterEcrite(id: Long) {
        // An entry without hd is kept unchanged, and a missing entry stays missing.
        maj(id) { it?.let { e -> e.hd?.let { h -> e.copy(hd = h.copy(ecrite = true)) } ?: e } }
        _version.value++
    }

    /** La mention jointe à l'écriture de la pochette haute résolution. */
    fun libelle(id: Long): String? {
        val etat = _etats.value[id] ?: return null
        val hd = etat.hd ?: return null
        val source = Source.entries.find { it.id == hd.source }?.nom ?: hd.source
        return "Pochette ${etat.empreinte?.l}×${etat.empreinte?.h} remplacée par la version haute résolution " +
            "${hd.l}×${hd.h} ($source, même image)"
    }

    /** Tout ce qu'il faut pour écrire la pochette : les octets, et les reprises mémorisées. */
    suspend fun preparer(f: FichierIndexe): Result<DepotCorrections.EcriturePreparee> {
        val bytes = withContext(Dispatchers.IO) { octets(f.id) }
            ?: return Result.failure(IllegalStateException("Aucune version haute résolution."))
        return app.corrections.preparer(f, emptyMap(), bytes, "pochette", listOfNotNull(libelle(f.id)), "pochette haute résolution")
    }

    /**
     * Les fichiers qui ont trouvé une pochette haute résolution sans encore la
     * porter dans leur fichier.
     */
    fun aEcrire(): List<Long> = _etats.value
        .filter { (id, e) -> e.hd?.ecrite == false && app.locaux.fiche(id) != null }
        .keys.toList()

    /**
     * Écrit la pochette haute résolution dans chaque fichier de l'index, comme
     * une correction ordinaire, dans une même série du journal.
     */
    suspend fun ecrire(ids: List<Long>): Pair<Int, List<String>> {
        val serie = app.journal.nouvelleSerie()
        var ok = 0
        val echecs = mutableListOf<String>()
        for (id in ids) {
            // Ids no longer in the index are skipped and counted neither as written nor as failed.
            val f = app.locaux.fiche(id) ?: continue
            preparer(f)
                .mapCatching { app.corrections.appliquer(it, serie, false).getOrThrow() }
                .onSuccess { ok++; noterEcrite(id) }
                .onFailure { echecs += "${f.nom} : ${it.message}" }
        }
        // The index is rescanned once, after every file has been written.
        app.locaux.rescanner()
        return ok to echecs
    }

    /** La pochette intégrée au fichier, si elle y est. */
    private fun integree(f: FichierIndexe): ByteArray? =
        if (DossiersSuivis.estSuivi(f.id)) app.musique.dossiers.pochetteIntegree(f.id)
        else MediaMetadataRetriever().run {
            try {
                setDataSource(contexte, Uri.parse(f.uri))
                embeddedPicture
            } catch (e: Exception) {
                null
            } finally {
                runCatching { release() }
            }
        }

    /**
     * L'empreinte d'une image, décodée réduite (son côté le plus court garde
     * au moins 128 pixels), avec les dimensions réelles de l'image.
     */
    private fun empreinte(bytes: ByteArray): Empreinte? = try {
        val bornes = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bornes)
        if (bornes.outWidth <= 0 || bornes.outHeight <= 0) {
            null
        } else {
            var echantillon = 1
            // Halves the decoded size while the short side stays at 128 pixels or more. For a
            // 1000-pixel short side, 1000/2=500 and 1000/4=250 pass but 1000/8=125 does not, so
            // the sample is 4 and the image decodes at 250.
            while (minOf(bornes.outWidth, bornes.outHeight) / (echantillon * 2) >= 128) echantillon *= 2
            val image = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = echantillon })
                ?: return null
            val pixels = IntArray(image.width * image.height)
            image.getPixels(pixels, 0, image.width, 0, 0, image.width, image.height)
            image.recycle()
            // The fingerprint comes from the reduced pixels, but l and h take the real dimensions,
            // so size comparisons and the label use the full image.
            PochetteHd.empreinte(pixels, image.width, image.height).copy(l = bornes.outWidth, h = bornes.outHeight)
        }
    } catch (e: Throwable) {
        // Une image illisible ne fait pas échouer l'inventaire : elle est ignorée.
        null
    }

    /**
     * Parcourt les fichiers indexés et reprend la pochette de chacun. Ne
     * redécode une image que si sa taille et sa date ont changé depuis la
     * dernière passe : un inventaire complet est long.
     */
    suspend fun inventorier(): Decompte = withContext(Dispatchers.IO) {
        app.locaux.pret()
        val fichiers = app.locaux.fiches.value
        val vieux = _etats.value
        val nouveau = mutableMapOf<Long, EtatFichier>()
        for (f in fichiers.values) {
            val deja = vieux[f.id]
            when {
                // A file without a picture is left out of the new map, and its hd file is then
                // deleted below.
                f.pochette == null -> Unit
                // The same size and date mean the previous state is reused without decoding
                // anything.
                deja != null && deja.taille == f.taille && deja.modifie == f.modifie -> nouveau[f.id] = deja
                else -> {
                    _enCours.value = "Inventaire des pochettes…"
                    // A picture that cannot be read or decoded also drops the file from the map,
                    // along with any earlier hd.
                    val bytes = integree(f) ?: continue
                    val empreinte = empreinte(bytes) ?: continue
                    val recompression = PochetteHd.qualiteJpeg(bytes)
                    var etat = EtatFichier(
                        f.taille,
                        f.modifie,
                        empreinte,
                        recompression,
                        PochetteHd.raisons(empreinte.l, empreinte.h, recompression),
                    )
                    // Une pochette changée ne repart pas à zéro s'il s'agit de
                    // la même image : les sources déjà essayées le demeurent.
                    if (deja != null && deja.empreinte == empreinte) {
                        // If the image differs, the new state starts with no attempts and no hd,
                        // and its old hd file is deleted below.
                        etat = etat.copy(essais = deja.essais, hd = deja.hd)
                    }
                    nouveau[f.id] = etat
                }
            }
        }
        val fusion = verrou.withLock {
            // The whole map is replaced at once, under the same lock as maj. Changes made by maj
            // during the inventory are kept for a picture that is still the same.
            val actuel = _etats.value
            val fusion = nouveau.mapValues { (id, e) ->
                val a = actuel[id]
                if (a != null && a.empreinte == e.empreinte) e.copy(essais = a.essais, hd = a.hd) else e
            }
            (vieux.keys - fusion.keys).forEach { fichierHd(it).delete() }
            fusion.filterValues { it.hd == null }.keys.forEach { fichierHd(it).delete() }
            _etats.value = fusion
            ecrire()
            fusion
        }
        _enCours.value = null
        PochetteHd.decompte(fusion.values)
    }

    /** Le corps d'une requête web, ou null si elle échoue ; [limiteur] espace les requêtes. */
    private suspend fun lire(url: String, limiteur: Limiteur? = null): String? {
        limiteur?.let {
            val attente = it.reserver(System.currentTimeMillis())
            if (attente > 0) delay(attente)
        }
        val reponse = app.tiers.get(url)
        // Failed requests are counted too.
        compter()
        return reponse.corps.takeIf { reponse.code in 200..299 }
    }

    /**
     * Les octets d'une [url], passés par un fichier temporaire supprimé
     * aussitôt lu, dans la limite de [MAX_OCTETS].
     */
    private suspend fun telecharger(url: String): ByteArray? = withContext(Dispatchers.IO) {
        // The thread id keeps two downloads running at once on different threads from sharing one
        // file.
        val fichier = File(contexte.cacheDir, "pochette-hd-" + Thread.currentThread().id)
        compter()
        try {
            if (Http.telecharger(url, fichier, MAX_OCTETS)) fichier.readBytes() else null
        } finally {
            // The file is deleted whether the download succeeds, fails or throws.
            fichier.delete()
        }
    }

    private suspend fun candidats(s: Source, f: FichierIndexe, artiste: String, titre: String): List<Candidat> = when (s) {
        // Cover Art Archive matches on the album; the other sources match on the title.
        Source.CAA -> PochetteHd.candidatsCaa(lire(MusicBrainz.urlRecherche(artiste, titre)), artiste, f.album)
        Source.ITUNES -> PochetteHd.candidatsItunes(lire(PochetteHd.urlItunes(artiste, titre), itunes), artiste, titre)
        Source.DEEZER -> PochetteHd.candidatsDeezer(lire(PochetteHd.urlDeezer(artiste, titre), deezer), artiste, titre)
        Source.YOUTUBE -> listOfNotNull(
            app.pochettesYouTube.carree(artiste, titre)?.let {
                val vignette = PochetteHd.lh3Vignette(it)
                val grande = PochetteHd.lh3Grande(it)
                if (vignette != null && grande != null) Candidat(Source.YOUTUBE, vignette, grande) else null
            },
        )
    }

    /**
     * Un candidat est retenu s'il montre bien la même image, et réellement
     * plus de pixels : on regarde les images, pas ce que les métadonnées
     * annoncent. La vignette est comparée d'abord, l'image en taille pleine
     * seulement si la vignette correspond.
     */
    private suspend fun verifier(petite: Empreinte, c: Candidat): Pair<ByteArray, Empreinte>? {
        // The thumbnail is checked first so the large image is downloaded only for a likely match.
        val vignette = telecharger(c.vignette) ?: return null
        val empreinte = empreinte(vignette) ?: return null
        if (!PochetteHd.comparer(petite, empreinte).meme) return null
        val grande = telecharger(c.grande) ?: return null
        val haute = empreinte(grande) ?: return null
        // The large image is compared again, because it may not be the same picture as its
        // thumbnail.
        return if (PochetteHd.comparer(petite, haute).meme && PochetteHd.plusGrande(petite, haute)) grande to haute else null
    }

    /**
     * Cherche une pochette de meilleure résolution pour ce fichier, source par
     * source ; chaque essai infructueux est noté. Retourne vrai si une version
     * haute résolution a été trouvée.
     */
    internal suspend fun chercherFichier(f: FichierIndexe): Boolean {
        val etat = _etats.value[f.id] ?: return false
        val petite = etat.empreinte ?: return false
        val (artiste, titre) = f.biblio().identite
        if (artiste.isBlank() || titre.isBlank()) return false

        // Une image déjà trouvée pour un autre fichier est reprise telle quelle.
        _etats.value.entries
            .firstOrNull { (id, e) -> id != f.id && e.hd != null && e.empreinte == petite && fichierHd(id).isFile }
            ?.let { (id, e) ->
                withContext(Dispatchers.IO) { fichierHd(id).copyTo(fichierHd(f.id), overwrite = true) }
                // The copy keeps the other file's source and size, but takes a new date and ecrite
                // = false, because this file does not carry it yet.
                maj(f.id) { it?.copy(hd = e.hd!!.copy(le = System.currentTimeMillis() / 1000, ecrite = false)) }
                _version.value++
                return true
            }

        for (s in Source.entries) {
            val moment = System.currentTimeMillis() / 1000
            // The state is read again on each pass because maj changes essais. A missing entry
            // ends the search.
            if (!PochetteHd.aEssayer(_etats.value[f.id] ?: return false, s, moment)) continue
            val liste = candidats(s, f, artiste, titre)
            // The first verified candidate wins, and later candidates are never downloaded.
            val gagne = liste.firstNotNullOfOrNull { c -> verifier(petite, c)?.let { c to it } }
            if (gagne != null) {
                val (candidat, gagnant) = gagne
                // The image is written before the state is updated, so the state never names an hd
                // before its file exists.
                withContext(Dispatchers.IO) { fichierHd(f.id).writeBytes(gagnant.first) }
                maj(f.id) {
                    it?.copy(hd = Trouvee(
                        s.id,
                        candidat.grande,
                        gagnant.second.l,
                        gagnant.second.h,
                        moment,
                    ))
                }
                _version.value++
                app.pochettes.partager(artiste, titre, s.partage, candidat.grande)
                return true
            }
            // Each source that finds nothing is recorded with its time, and aEssayer uses that
            // record to decide whether to try it again.
            maj(f.id) { it?.copy(essais = it.essais + (s.id to moment)) }
        }
        return false
    }

    /**
     * Cherche les pochettes en attente, au plus [max] fichiers par passe. Ne
     * fait rien si une passe tourne déjà.
     */
    suspend fun chercher(
        max: Int = PAR_PASSAGE,
        continuer: () -> Boolean = { true },
    ): Int {
        // A second call returns 0 at once instead of waiting for the running pass.
        if (!passage.tryLock()) return 0
        var trouvees = 0
        try {
            // The count covers only this pass, including the inventory.
            requetes = 0
            inventorier()
            // L'inventaire d'abord : la sélection porte sur l'état qu'il vient d'établir.
            val moment = System.currentTimeMillis() / 1000
            val fichiers = app.locaux.fiches.value
            val valeurs = _etats.value
            val attente = valeurs
                .filter { (id, e) -> fichiers.containsKey(id) && PochetteHd.aChercher(e, moment) }
                .keys.mapNotNull { fichiers[it] }
                .sortedByDescending { it.modifie }
                .take(max)
            // At most two files are searched at the same time.
            val debit = Semaphore(2)
            coroutineScope {
                attente.forEach { f ->
                    launch {
                        debit.withPermit {
                            // continuer is checked before each file, so a stop request skips the
                            // files still waiting.
                            if (continuer() && chercherFichier(f)) trouvees++
                        }
                    }
                }
            }
        } finally {
            // Cleared and unlocked even if the pass throws, so a later pass can run.
            _enCours.value = null
            passage.unlock()
        }
        return trouvees
    }

    companion object {
        /** Nombre de fichiers cherchés par passe. */
        const val PAR_PASSAGE = 40

        /** Taille maximale d'une image téléchargée. */
        const val MAX_OCTETS = 8_388_608L
    }
}
