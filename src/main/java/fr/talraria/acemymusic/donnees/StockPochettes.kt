package fr.talraria.acemymusic.donnees

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.Adresses
import fr.talraria.acemymusic.coeur.ChoixPochette
import fr.talraria.acemymusic.coeur.CleTitre
import fr.talraria.acemymusic.coeur.EntreeAuto
import fr.talraria.acemymusic.coeur.ExclusionPochette
import fr.talraria.acemymusic.coeur.ExclusionsPochettes
import fr.talraria.acemymusic.coeur.ImageTrouvee
import fr.talraria.acemymusic.coeur.MotifPochette
import fr.talraria.acemymusic.coeur.PochetteAuto
import fr.talraria.acemymusic.coeur.PochetteChoisie
import fr.talraria.acemymusic.coeur.PochetteManuelle
import fr.talraria.acemymusic.coeur.Titre
import fr.talraria.acemymusic.coeur.TitreSansPochette
import fr.talraria.acemymusic.reseau.ClientDuckDuckGo
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Pochettes des titres : choix manuels, images automatiques (DuckDuckGo), exclusions et drapeaux
 * « logo de la radio », persistés en JSON dans les fichiers de l'appli.
 */
class StockPochettes(private val context: Context) {

    /** Horodatage (ms) de la dernière recherche automatique, pour espacer les appels. */
    @Volatile
    private var dernierAuto = 0L

    /** Dernier titre recherché à la main, avec l'heure (ms) de la recherche. */
    @Volatile
    var derniereRecherche: Pair<Titre, Long>? = null

    /** Dossier des images : un fichier par clé-titre + l'index des choix. */
    private val dossier = File(context.filesDir, "pochettes").apply { mkdirs() }
    private val index = File(dossier, "index.json")
    private val fichierExclusions = File(context.filesDir, "pochettes-exclues.json")

    private val serIndex = MapSerializer(String.serializer(), PochetteChoisie.serializer())
    private val serExcl = ListSerializer(ExclusionPochette.serializer())
    private val json = Json { ignoreUnknownKeys = true }
    private val verrou = Mutex()

    /**
     * A missing file (first launch) or unreadable JSON makes readText or decoding throw, which
     * gives an empty map.
     */
    internal val _choisies = MutableStateFlow(
        runCatching { json.decodeFromString(serIndex, index.readText()) }.getOrElse { emptyMap() }
    )

    /** Réactif : les tuiles se mettent à jour quand un choix arrive. */
    val choisies: StateFlow<Map<String, PochetteChoisie>> = _choisies.asStateFlow()

    /** Images signalées, pour qu'elles ne reviennent pas. Même persistance que [choisies]. */
    private val _exclusions = MutableStateFlow(
        runCatching { json.decodeFromString(serExcl, fichierExclusions.readText()) }.getOrElse { emptyList() }
    )
    val exclusions: StateFlow<List<ExclusionPochette>> = _exclusions.asStateFlow()

    /**
     * Properties initialise in declaration order, so this runs before the radio flags and the auto
     * index exist. migrerCles must only touch what is declared above.
     */
    init {
        migrerCles()
    }

    /** "Utiliser le logo de la radio" : clé commune → titre concerné. */
    private val fichierSansPochette = File(context.filesDir, "pochettes-radio.json")
    private val serSans = MapSerializer(String.serializer(), TitreSansPochette.serializer())
    internal val _sansPochette = MutableStateFlow(
        runCatching { json.decodeFromString(serSans, fichierSansPochette.readText()) }.getOrElse { emptyMap() }
    )
    val sansPochette: StateFlow<Map<String, TitreSansPochette>> = _sansPochette.asStateFlow()

    /** Index des images automatiques (clé → URL retenue et candidats essayés). */
    private val indexAuto = File(dossier, "auto.json")
    private val serAuto = MapSerializer(String.serializer(), EntreeAuto.serializer())
    private val _auto = MutableStateFlow(
        runCatching { json.decodeFromString(serAuto, indexAuto.readText()) }.getOrElse { emptyMap() }
    )
    private val verrouAuto = Mutex()

    /** Appelé quand une pochette mérite d'être partagée : artiste, titre, source, URL. */
    var partager: (String, String, String, String) -> Unit = { _, _, _, _ -> }
    /**
     * Defaults return null or false, so until these are set, only manual and DuckDuckGo images
     * appear.
     */
    var pochetteSite: suspend (String, String) -> String? = { _, _ -> null }
    var vignettePrete: (String, String) -> String? = { _, _ -> null }
    var preparerVignette: suspend (String, String) -> Boolean = { _, _ -> false }
    var origine: (String, String) -> String? = { _, _ -> null }
    var youtubeCarree: (String, String) -> String? = { _, _ -> null }
    var youtubeVignette: (String, String) -> String? = { _, _ -> null }

    private val _version = MutableStateFlow(0L)

    /** Compteur global : augmente à chaque changement de pochette. */
    val version: StateFlow<Long> = _version.asStateFlow()
    private val versions = VersionsParCle()

    // Aucune relecture ; 32 places de tampon pour ne pas perdre les émissions en rafale.
    private val _titresChanges = MutableSharedFlow<Titre>(extraBufferCapacity = 32)
    val titresChanges: SharedFlow<Titre> = _titresChanges.asSharedFlow()

    private val ddg = ClientDuckDuckGo()

    /**
     * Radio flags are keyed by this common key. Images, choices and exclusions use
     * PochetteManuelle.cle, so the two must not be mixed.
     */
    internal fun cleCommune(artiste: String, titre: String): String = CleTitre.cleAime(artiste, titre)

    internal fun ecrireSansPochette() {
        // Written beside the target and then renamed, so an interrupted write leaves the previous
        // file in place.
        val enCours = File(fichierSansPochette.parentFile, fichierSansPochette.name + ".tmp")
        enCours.writeText(json.encodeToString(serSans, _sansPochette.value))
        enCours.renameTo(fichierSansPochette)
    }

    /** Synchrone (état en mémoire) : la carte l'interroge au fil du scroll. */
    fun radioPourTitre(artiste: String, titre: String): Boolean =
        titre.isNotBlank() && cleCommune(artiste, titre) in _sansPochette.value

    /** Vrai si seul le logo de la radio doit s'afficher pour ce titre ; [stationId] n'est pas consulté. */
    fun logoSeulement(artiste: String, titre: String, stationId: String? = null): Boolean =
        cleCommune(artiste, titre) in _sansPochette.value

    /**
     * Null when the application is not RadiosApp, and every cache call below is then skipped.
     */
    internal val cache: CacheJaquettes? get() = (context.applicationContext as? RadiosApp)?.jaquettes

    /**
     * « Utiliser le logo de la radio » pour un titre : oublie les images en cache, retire le choix manuel
     * et pose le drapeau. Réversible via [revenirAuto].
     */
    suspend fun utiliserRadio(artiste: String, titre: String, le: Long = System.currentTimeMillis() / 1000) {
        // A blank title is never flagged.
        if (titre.isBlank()) return
        withContext(Dispatchers.IO) { cache?.oublierTitre(artiste, titre) }
        verrou.withLock {
            val cle = PochetteManuelle.cle(artiste, titre)
            withContext(Dispatchers.IO) {
                fichier(cle).delete()
                if (_choisies.value.containsKey(cle)) {
                    _choisies.value = _choisies.value - cle
                    ecrireIndex()
                }
                _sansPochette.value = _sansPochette.value + (cleCommune(artiste, titre) to TitreSansPochette(artiste, titre, le))
                ecrireSansPochette()
            }
        }
        change(artiste, titre)
    }

    /** Applique un drapeau « logo de la radio » reçu par la synchronisation ; sans effet s'il est déjà posé. */
    suspend fun marquerDepuisSynchro(cleCommune: String, artiste: String, titre: String, le: Long) {
        // The check uses the common key as received, not one recomputed from artist and title.
        if (cleCommune in _sansPochette.value) return
        if (titre.isNotBlank()) withContext(Dispatchers.IO) { cache?.oublierTitre(artiste, titre) }
        verrou.withLock {
            withContext(Dispatchers.IO) {
                _sansPochette.value = _sansPochette.value + (cleCommune to TitreSansPochette(artiste, titre, le))
                ecrireSansPochette()
            }
        }
        // With a blank title there is no per-title key to bump, so everything is refreshed.
        if (titre.isNotBlank()) change(artiste, titre) else changeTout()
    }

    /** Retire, par clé commune, le drapeau « logo de la radio ». */
    suspend fun revenirAuto(cleCommune: String) {
        if (cleCommune !in _sansPochette.value) return
        verrou.withLock {
            _sansPochette.value = _sansPochette.value - cleCommune
            withContext(Dispatchers.IO) { ecrireSansPochette() }
        }
        // Only the common key is known here, so every title is refreshed.
        changeTout()
    }

    suspend fun revenirAuto(artiste: String, titre: String) = revenirAuto(cleCommune(artiste, titre))

    /**
     * Normalise les clés des choix enregistrés sous une ancienne forme : les fichiers sont renommés (ou
     * supprimés au profit du choix le plus récent) et les exclusions reçoivent la clé normalisée.
     */
    private fun migrerCles() {
        // A failure here is swallowed, so startup goes on with whatever state was reached.
        runCatching {
            val choix = _choisies.value
            val normalise = linkedMapOf<String, PochetteChoisie>()
            choix.forEach { (cleStockee, entree) ->
                val cleStable = PochetteManuelle.cle(entree.artiste, entree.titre)
                if (cleStable != cleStockee) {
                    val ancien = fichier(cleStockee)
                    val nouveau = fichier(cleStable)
                    if (ancien.isFile) {
                        // The target file already exists and the entry kept for the stable key is
                        // at least as recent, so the old file is dropped. Otherwise the old file
                        // replaces the target.
                        if (nouveau.isFile && maxOf(normalise[cleStable]?.le ?: 0L, choix[cleStable]?.le ?: 0L) >= entree.le) {
                            ancien.delete()
                        } else {
                            nouveau.delete()
                            ancien.renameTo(nouveau)
                        }
                    } else {
                        ancien.delete()
                    }
                }
                val existant = normalise[cleStable]
                // -1 lets an entry with le = 0 still win over no entry, and <= makes the later
                // entry win a tie. Entries at 100 and 150 folding onto one key keep 150.
                if ((existant?.le ?: -1L) <= entree.le) normalise[cleStable] = entree
            }
            // Rewrites the index only when a key actually changed, so a normal start writes
            // nothing.
            if (normalise != choix) {
                _choisies.value = normalise
                ecrireIndex()
            }

            // With neither artist nor title there is nothing to derive a key from, so the stored
            // key stays.
            val exclusions = _exclusions.value.map { exclusion ->
                if (exclusion.artiste.isBlank() && exclusion.titre.isBlank()) exclusion
                else exclusion.copy(cle = PochetteManuelle.cle(exclusion.artiste, exclusion.titre))
            }
            if (exclusions != _exclusions.value) {
                _exclusions.value = exclusions
                ecrireExclusions()
            }
        }
    }

    /** Nom des fichiers automatiques : `auto-<sha1>`. */
    private fun nomAuto(cle: String) = "auto-${nom(cle)}"

    /** Fichier de l'image automatique d'une clé. */
    internal fun fichierAuto(cle: String) = File(dossier, "${nomAuto(cle)}.jpg")

    /** Fichier de l'image automatique du titre, ou null s'il n'existe pas. */
    fun fichierAutoDe(artiste: String, titre: String): File? =
        fichierAuto(PochetteManuelle.cle(artiste, titre)).takeIf { it.isFile }

    /** Resauvegarde `auto.json` via un fichier temporaire. */
    internal fun ecrireAuto() {
        val enCours = File(dossier, "auto.json.tmp")
        enCours.writeText(json.encodeToString(serAuto, _auto.value))
        enCours.renameTo(indexAuto)
    }

    /**
     * URL de l'image automatique du titre. Null si le drapeau radio est posé, si aucune URL n'a été
     * retenue ou si le fichier n'existe pas.
     */
    fun auto(artiste: String, titre: String): String? {
        if (radioPourTitre(artiste, titre)) return null
        val cle = PochetteManuelle.cle(artiste, titre)
        if (_auto.value[cle]?.url == null) return null
        val f = fichierAuto(cle)
        if (!f.isFile) return null
        // The modification time in the query makes the URL change whenever the file is rewritten.
        return "content://${context.packageName}.images/p/${nomAuto(cle)}?v=${f.lastModified()}"
    }

    /** Image d'une ligne de liste : comme la carte, avec la vignette YouTube en dernier recours. */
    fun pourListe(artiste: String, titre: String, stationId: String?, repli: String?, fichier: String? = null): String? {
        if (logoSeulement(artiste, titre, stationId)) return null
        return pourCarte(artiste, titre, stationId, repli, fichier) ?: youtubeVignette(artiste, titre)?.takeIf { !exclue(artiste, titre, it) }
    }

    /** Image d'une carte, selon l'ordre de priorité de [ChoixPochette]. */
    fun pourCarte(artiste: String, titre: String, stationId: String?, repli: String?, integree: String? = null): String? {
        if (logoSeulement(artiste, titre, stationId)) return null
        return ChoixPochette.choisir(ChoixPochette.Entree(
            radio = false, choisie = pour(artiste, titre),
            titre = sourcesTitre(artiste, titre, repli),
            fichier = integree?.takeIf { !exclue(artiste, titre, it) }, auto = auto(artiste, titre), logo = null, fichierSeul = false,
        )).url
    }

    /** Sources d'image connues pour un titre, sans les URL exclues. */
    fun sourcesTitre(
        artiste: String,
        titre: String,
        repli: String? = null,
        site: String? = null,
    ): List<String> {
        if (radioPourTitre(artiste, titre)) return emptyList()
        fun filtre(source: String?) = source?.takeIf { !exclue(artiste, titre, it) }
        return ChoixPochette.sourcesTitre(mapOf(
            ChoixPochette.SourceTitre.RADIO to repli,
            ChoixPochette.SourceTitre.SITE to (site ?: cache?.site(artiste, titre)),
            ChoixPochette.SourceTitre.DECISION to decidee(artiste, titre),
            ChoixPochette.SourceTitre.MUSICBRAINZ to origine(artiste, titre),
            ChoixPochette.SourceTitre.YOUTUBE_MUSIC to youtubeCarree(artiste, titre),
        ).mapValues { filtre(it.value) })
    }

    private fun decidee(artiste: String, titre: String): String? =
        cache?.decision(artiste, titre)?.takeIf { !exclue(artiste, titre, it) }

    /** Vrai si la carte de ce titre mérite un préchargement de pochette. */
    fun aChercherPourCarte(artiste: String, titre: String, stationId: String?): Boolean =
        artiste.isNotBlank() && titre.isNotBlank() && !logoSeulement(artiste, titre, stationId)

    /**
     * Préchargement pour une carte : pochette du site d'abord, DuckDuckGo ensuite,
     * miniature YouTube seulement si l'automatique n'a rien rendu.
     */
    suspend fun chercherPourCarte(artiste: String, titre: String) {
        // An accepted site image ends the preload, and DuckDuckGo is not queried.
        pochetteSite(artiste, titre)
            ?.takeIf { !exclue(artiste, titre, it) }
            ?.let { site ->
                withContext(Dispatchers.IO) { cache?.noterSite(listOf(Triple(artiste, titre, site))) }
                change(artiste, titre)
                return
            }
        // The condition is always true, so a preload is never abandoned after the wait.
        val auto = chercherAuto(artiste, titre) { true }
        if (auto != null) return
        if (vignettePrete(artiste, titre) != null) return
        if (preparerVignette(artiste, titre)) change(artiste, titre)
    }

    /** Image affichée pour le titre : choix manuel, sinon origine ou YouTube, sinon automatique. */
    fun affichee(artiste: String, titre: String): String? {
        return pour(artiste, titre)
            ?: { if (radioPourTitre(artiste, titre)) null else origine(artiste, titre) ?: youtubeCarree(artiste, titre) }.invoke()
            ?: auto(artiste, titre)
    }

    /**
     * Cherche une image automatique pour le titre (réglage DuckDuckGo activé), au plus une recherche
     * toutes les 10 s. [toujours] est réévalué après l'attente : faux, la recherche est abandonnée.
     */
    suspend fun chercherAuto(artiste: String, titre: String, toujours: () -> Boolean): String? {
        if (artiste.isBlank() || titre.isBlank() || radioPourTitre(artiste, titre)) return null
        val app = context.applicationContext as? RadiosApp ?: return null
        if (!app.reglages.ddgAuto.value) return null
        val cle = PochetteManuelle.cle(artiste, titre)
        auto(artiste, titre)?.let { return it }
        // Dates are compared in seconds.
        if (!PochetteAuto.aChercher(_auto.value[cle], System.currentTimeMillis() / 1000)) return null
        return verrouAuto.withLock {
            // Une demande concurrente a pu aboutir pendant l'attente du verrou.
            if (!PochetteAuto.aChercher(_auto.value[cle], System.currentTimeMillis() / 1000)) return@withLock auto(artiste, titre)
            // Waits out the rest of the 10 s window. With dernierAuto at 1 000 000 ms and now at 1
            // 004 000 ms, it sleeps 6 000 ms; past the window, maxOf gives 0. The wait holds
            // verrouAuto, so searches for every title queue behind it.
            delay(maxOf(0L, dernierAuto + 10_000L - System.currentTimeMillis()))
            if (!toujours()) return@withLock null
            // Stamped before the request, so the spacing runs from one search start to the next,
            // whether the search succeeds or fails.
            dernierAuto = System.currentTimeMillis()
            // noter = false keeps automatic searches out of derniereRecherche.
            val candidats = chercherImages(artiste, titre, noter = false).getOrNull()
                ?.let { PochetteAuto.candidats(it) { url -> exclue(artiste, titre, url) } }
                ?: return@withLock null
            essayerAuto(cle, artiste, titre, candidats)
        }
    }

    /** Essaie les quatre premiers candidats ; mémorise le résultat, succès ou échec. */
    private suspend fun essayerAuto(cle: String, artiste: String, titre: String, urls: List<String>): String? {
        // Exclusions are checked after take(4), so an excluded URL still uses up one of the four
        // tries.
        for (url in urls.take(4)) {
            if (exclue(artiste, titre, url)) continue
            // Every attempt reuses this one temporary file, so essayerAuto must only run while
            // verrouAuto is held, as both of its callers do.
            val tampon = File(context.cacheDir, "pochette-auto")
            if (!ddg.telechargerImage(url, tampon)) continue
            val octets = withContext(Dispatchers.IO) { tampon.readBytes() }
            if (ecrireImage(octets, fichierAuto(cle), 200).isSuccess) {
                // The full candidate list is kept so that signaler can retry the remaining ones
                // without a new search.
                _auto.value = _auto.value + (cle to EntreeAuto(urls, url, System.currentTimeMillis() / 1000, 2))
                withContext(Dispatchers.IO) { ecrireAuto() }
                change(artiste, titre)
                partager(artiste, titre, "ddg", url)
                return auto(artiste, titre)
            }
        }
        // L'échec est mémorisé horodaté : la recherche n'est pas relancée à chaque affichage.
        _auto.value = _auto.value + (cle to EntreeAuto(urls, null, System.currentTimeMillis() / 1000, 2))
        withContext(Dispatchers.IO) {
            fichierAuto(cle).delete()
            ecrireAuto()
        }
        change(artiste, titre)
        return null
    }

    fun suivre(artiste: String, titre: String): Flow<Long> = versions.de(PochetteManuelle.cle(artiste, titre))

    private fun change(artiste: String, titre: String) {
        versions.changer(PochetteManuelle.cle(artiste, titre))
        // tryEmit never suspends. When the 32 slots are full the title is dropped, but the version
        // counters still move.
        _titresChanges.tryEmit(Titre(artiste, titre))
        _version.value = _version.value + 1
    }

    /**
     * Used when no single title is known, so every per-key version moves.
     */
    private fun changeTout() {
        versions.toutChanger()
        _version.value = _version.value + 1
    }

    /** Nom de fichier sûr pour une clé arbitraire (SHA-1 en hex). */
    private fun nom(cle: String): String =
        MessageDigest.getInstance("SHA-1").digest(cle.toByteArray())
            .joinToString("") { "%02x".format(it) }

    /** Fichier de l'image manuelle d'une clé. */
    fun fichier(cle: String) = File(dossier, "${nom(cle)}.jpg")

    /** Fichier d'image par nom, seulement si le nom a une forme connue : aucune traversée de chemin possible. */
    fun fichierParNom(n: String): File? =
        n.takeIf {
            // Only hex digests, fixed prefixes and 11-character video ids are allowed, with no
            // slash or dot. The resolved file therefore always sits directly in dossier. The auto-
            // branch matches nomAuto, and the 40 hex digits match a SHA-1.
            it.matches(Regex("^(auto-|libre-)?[0-9a-f]{40}$|^(integree|connue)-[0-9a-f]{16}$|^yt-[A-Za-z0-9_-]{11}$"))
        }?.let { File(dossier, "$it.jpg").takeIf(File::isFile) }

    /** URL de l'image choisie à la main pour le titre, ou null. */
    fun pour(artiste: String, titre: String): String? {
        if (radioPourTitre(artiste, titre)) return null
        val cle = PochetteManuelle.cle(artiste, titre)
        // Both the index entry and the file are required.
        if (!_choisies.value.containsKey(cle)) return null
        val f = fichier(cle)
        if (!f.isFile) return null
        return "content://${context.packageName}.images/p/${nom(cle)}?v=${f.lastModified()}"
    }

    /** Adresse https publique d'origine d'une image, locale ou non. */
    fun origineDistante(artiste: String, titre: String, url: String?): String? {
        val cle = PochetteManuelle.cle(artiste, titre)
        val prefixe = "content://${context.packageName}.images/p/"
        val source = when {
            url == null -> null
            // An automatic image maps back to the URL it was downloaded from.
            url.startsWith(prefixe + "auto-") -> _auto.value[cle]?.url
            // Other local images, except embedded and YouTube ones, map back to the manual
            // choice's origin.
            url.startsWith(prefixe) && !url.startsWith(prefixe + "integree-") && !url.startsWith(prefixe + "yt-") ->
                _choisies.value[cle]?.origine
            else -> url
        }
        return Adresses.httpsPublique(source)
    }

    fun exclue(artiste: String, titre: String, url: String?): Boolean =
        ExclusionsPochettes.exclue(PochetteManuelle.cle(artiste, titre), url, _exclusions.value)

    internal fun ecrireIndex() {
        val enCours = File(dossier, "index.json.tmp")
        enCours.writeText(json.encodeToString(serIndex, _choisies.value))
        enCours.renameTo(index)
    }

    internal fun ecrireExclusions() {
        val enCours = File(fichierExclusions.parentFile, fichierExclusions.name + ".tmp")
        enCours.writeText(json.encodeToString(serExcl, _exclusions.value))
        enCours.renameTo(fichierExclusions)
    }

    /** Écrit l'image dans [cible] si elle se décode et si son plus petit côté atteint [coteMin]. */
    private suspend fun ecrireImage(octets: ByteArray, cible: File, coteMin: Int = 0): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                // Only the dimensions are read, no bitmap is allocated. A failed decode leaves
                // them non-positive, and check then throws, which becomes Result.failure.
                val bornes = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(octets, 0, octets.size, bornes)
                // coteMin is 0 for manual images, so any decodable size passes. Automatic images
                // need 200 px on the shorter side.
                check(bornes.outWidth > 0 && bornes.outHeight > 0 && minOf(bornes.outWidth, bornes.outHeight) >= coteMin) {
                    "Image illisible."
                }
                val enCours = File(cible.parentFile, cible.name + ".tmp")
                enCours.writeBytes(octets)
                enCours.renameTo(cible)
                Unit
            }
        }

    /** Toutes les images du navigateur : celles du cache, puis les automatiques, sans doublon d'URL. */
    fun jaquettesCache(): List<Pair<String, File>> =
        (cache?.pochettes().orEmpty() + _auto.value.mapNotNull { (cle, entree) ->
            entree.url?.let { url -> fichierAuto(cle).takeIf(File::isFile)?.let { url to it } }
        }).distinctBy { it.first }

    /** Range des octets dans le cache des jaquettes sous leur URL d'origine. */
    fun rangerCache(url: String, octets: ByteArray): Boolean = cache?.ranger(url, octets) != null

    /**
     * Enregistre des octets comme pochette choisie du titre et retire le drapeau radio. [partage] déclenche
     * [partager] quand l'URL est une adresse https publique.
     */
    suspend fun enregistrer(artiste: String, titre: String, octets: ByteArray, url: String?, source: String? = null, le: Long? = null, partage: Boolean = false): Result<Unit> {
        val cle = PochetteManuelle.cle(artiste, titre)
        withContext(Dispatchers.IO) { cache?.oublierTitre(artiste, titre) }
        return verrou.withLock {
            // The image is written before the index. On failure, neither the index nor the flag
            // changes.
            val ecrit = ecrireImage(octets, fichier(cle))
            if (ecrit.isSuccess) {
                // A manual choice overrides the radio logo, so the flag is cleared only once the
                // image is written.
                if (cleCommune(artiste, titre) in _sansPochette.value) {
                    _sansPochette.value = _sansPochette.value - cleCommune(artiste, titre)
                    withContext(Dispatchers.IO) { ecrireSansPochette() }
                }
                _choisies.value = _choisies.value + (cle to
                    PochetteChoisie(artiste, titre, Adresses.httpsPublique(url), le ?: (System.currentTimeMillis() / 1000), if (url != null) source else null))
                withContext(Dispatchers.IO) { ecrireIndex() }
                change(artiste, titre)
                if (partage) {
                    // Without a public https address there is nothing to share, even if partage is
                    // set.
                    Adresses.httpsPublique(url)?.let { publique ->
                        val s = when (source) {
                            "caa" -> "caa"
                            "youtube" -> "youtube"
                            else -> "choisie"
                        }
                        partager(artiste, titre, s, publique)
                    }
                }
            }
            ecrit
        }
    }

    /** Prend l'image d'un fichier choisi par l'utilisateur, 5 Mo au plus. */
    suspend fun depuisUri(artiste: String, titre: String, uri: Uri): Result<Unit> {
        val octets = withContext(Dispatchers.IO) {
            runCatching {
                context.contentResolver.openInputStream(uri)?.use { flux ->
                    val sortie = ByteArrayOutputStream()
                    val tampon = ByteArray(32 * 1024)
                    while (true) {
                        val lu = flux.read(tampon)
                        if (lu < 0) break
                        sortie.write(tampon, 0, lu)
                        // Checked after each chunk, so the read fails as soon as it passes 5 MiB.
                        // Memory peaks near 5 MiB plus one 32 KiB chunk.
                        check(sortie.size() <= 5 * 1024 * 1024) { "Image trop grosse (5 Mo au plus)." }
                    }
                    sortie.toByteArray()
                } ?: error("Image illisible.")
            }
        }.getOrElse { return Result.failure(it) }
        // A null URL means no origin, no source and no sharing.
        return enregistrer(artiste, titre, octets, null)
    }

    /** Télécharge une image https et l'enregistre comme pochette choisie. */
    suspend fun depuisUrl(artiste: String, titre: String, url: String, source: String = "url", partage: Boolean = false): Result<Unit> {
        // Refused before any download is attempted.
        if (!PochetteManuelle.adresseAcceptable(url)) return Result.failure(IllegalArgumentException("Adresse refusée : https seulement."))
        val tampon = File(context.cacheDir, "pochette-telechargee")
        if (!ddg.telechargerImage(url, tampon)) {
            return Result.failure(IllegalStateException("Téléchargement impossible (adresse, taille de 5 Mo au plus ou réseau)."))
        }
        val octets = withContext(Dispatchers.IO) { tampon.readBytes() }
        return enregistrer(artiste, titre, octets, url, source, partage = partage)
    }

    /** Retire la pochette choisie du titre. */
    suspend fun retirer(artiste: String, titre: String) {
        verrou.withLock {
            val cle = PochetteManuelle.cle(artiste, titre)
            withContext(Dispatchers.IO) {
                fichier(cle).delete()
                _choisies.value = _choisies.value - cle
                ecrireIndex()
                cache?.oublierTitre(artiste, titre)
            }
            change(artiste, titre)
        }
    }

    /**
     * Signale l'image affichée pour le titre : une image automatique est exclue et remplacée par le candidat
     * suivant, une image choisie est retirée, une image distante est exclue.
     */
    suspend fun signaler(artiste: String, titre: String, url: String?, motif: MotifPochette) {
        val cle = PochetteManuelle.cle(artiste, titre)
        withContext(Dispatchers.IO) {
            cache?.oublierTitre(artiste, titre)
            // Only https URLs can be cache keys to forget. Local content URLs are skipped.
            url?.takeIf { it.startsWith("https://") }?.let { cache?.oublierUrl(it) }
        }
        val prefixe = "content://${context.packageName}.images/p/"
        // An automatic image is excluded and the remaining candidates are tried. With no auto
        // entry for the key, nothing happens.
        if (url != null && url.startsWith(prefixe + "auto-")) {
            val auto = _auto.value[cle] ?: return
            auto.url?.let { rejetee ->
                verrou.withLock {
                    _exclusions.value = (_exclusions.value +
                        ExclusionsPochettes.exclusion(cle, rejetee, motif, System.currentTimeMillis() / 1000, artiste, titre)).takeLast(2000)
                    withContext(Dispatchers.IO) { ecrireExclusions() }
                }
            }
            verrouAuto.withLock {
                essayerAuto(cle, artiste, titre, auto.urls.filter { it != auto.url })
            }
            return
        }
        // Any other local image URL, except embedded and YouTube ones, removes the manual choice
        // instead of adding an exclusion.
        if (url != null && url.startsWith(prefixe) && !url.startsWith(prefixe + "integree-") && !url.startsWith(prefixe + "yt-")) {
            retirer(artiste, titre)
            return
        }
        if (url == null) return
        verrou.withLock {
            _exclusions.value = (_exclusions.value +
                ExclusionsPochettes.exclusion(cle, url, motif, System.currentTimeMillis() / 1000, artiste, titre)).takeLast(2000)
            withContext(Dispatchers.IO) { ecrireExclusions() }
        }
        change(artiste, titre)
    }

    /** Ajoute des exclusions reçues d'ailleurs (sans doublon, 2000 au plus) et oublie les images concernées. */
    fun importerExclusions(l: List<ExclusionPochette>) {
        for (exclusion in l) {
            exclusion.url?.let { cache?.oublierUrl(it) }
            if (exclusion.titre.isNotBlank()) cache?.oublierTitre(exclusion.artiste, exclusion.titre)
        }
        // distinctBy keeps the first occurrence, so existing exclusions win over imported
        // duplicates, and the cap is applied after de-duplication.
        _exclusions.value = (_exclusions.value + l)
            .distinctBy { listOf(it.cle, it.url, it.mbidRelease, it.mbidReleaseGroup) }
            .takeLast(2000)
        ecrireExclusions()
        changeTout()
    }

    /** Recherche d'images sur DuckDuckGo ; [noter] retient le titre dans [derniereRecherche]. */
    suspend fun chercherImages(artiste: String, titre: String, noter: Boolean = true): Result<List<ImageTrouvee>> {
        // Stored in milliseconds, unlike the le values, which are in seconds.
        if (noter) derniereRecherche = Titre(artiste, titre) to System.currentTimeMillis()
        return ddg.chercher(artiste, titre)
    }

    /** Enregistre une image trouvée : l'image pleine d'abord, sa vignette si elle échoue. */
    suspend fun choisir(artiste: String, titre: String, i: ImageTrouvee): Result<Unit> {
        // The full image is tried first, and on failure the thumbnail is fetched.
        i.image?.let { image ->
            val resultat = depuisUrl(artiste, titre, image, "ddg", true)
            if (resultat.isSuccess) return resultat
        }
        val vignette = i.vignette ?: return Result.failure(IllegalStateException("Image indisponible."))
        return depuisUrl(artiste, titre, vignette, "ddg", true)
    }
}
