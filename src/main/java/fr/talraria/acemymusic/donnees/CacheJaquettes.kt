package fr.talraria.acemymusic.donnees

import fr.talraria.acemymusic.coeur.ActionCache
import fr.talraria.acemymusic.coeur.EntreeJaquette
import fr.talraria.acemymusic.coeur.IndexJaquettes
import fr.talraria.acemymusic.coeur.Normalisation
import fr.talraria.acemymusic.coeur.TypeJaquette
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

/**
 * Cache disque des jaquettes : un fichier par jaquette sous un nom dérivé de
 * l'URL, et un index JSON [IndexJaquettes] tenu en mémoire.
 *
 * Synchronisation : les méthodes d'accès à l'index sont `synchronized`. Le
 * réseau, la réduction et l'écriture du fichier se font *hors* du moniteur ;
 * seule la publication dans l'index le reprend.
 *
 * Les dépendances d'environnement (client HTTP, réduction d'image, réseau,
 * taille max, lecture des sources locales, horloge, journal) sont injectées.
 */
class CacheJaquettes(
    private val dossier: File,
    private val client: OkHttpClient,
    private val reduire: (ByteArray) -> ImageReduite?,
    private val enLigne: () -> Boolean = { true },
    private val max: () -> Long = { 200L * 1024 * 1024 },
    /** Lit une URL non-http (source locale). */
    private val lireLocal: (url: String) -> ByteArray? = { null },
    private val maintenant: () -> Long = { System.currentTimeMillis() },
    private val journal: (String) -> Unit = {},
    private val revalidation: () -> Long = { 24 * 60 * 60 * 1000L },
) {
    // Compteur des requêtes réseau émises (conditionnelles comprises).
    @Volatile
    var requetes: Int = 0
        private set

    private val json = Json { ignoreUnknownKeys = true }

    init {
        dossier.mkdirs()
    }

    private val fichierIndex = File(dossier, "index.json")

    // A missing or unreadable index yields an empty one. Files already on disk stay there until
    // vider.
    private var index: IndexJaquettes =
        runCatching { json.decodeFromString(IndexJaquettes.serializer(), fichierIndex.readText()) }
            .getOrElse { IndexJaquettes() }

    private val _occupe = MutableStateFlow(index.total())

    /** Taille totale du cache (jaquettes), en octets — notifiée aux changements. */
    val occupe: StateFlow<Long> = _occupe.asStateFlow()

    /** Verrou par URL : deux appels concurrents sur la même source ne
     *  téléchargent et ne réduisent qu'une fois (les suivants lisent le disque). */
    private val verrous = ConcurrentHashMap<String, Any>()

    // SHA-256 of the URL's UTF-8 bytes gives 32 bytes, so 64 hex characters. Every name has a
    // fixed length, whatever the URL.
    private fun nom(url: String): String =
        MessageDigest.getInstance("SHA-256").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }

    /** Publie l'index et l'écrit sur disque de façon atomique (écriture vers
     *  un .tmp puis rename) : un crash pendant l'écriture laisse soit l'ancien
     *  fichier, soit le nouveau, jamais un index.json tronqué. Purge les
     *  fichiers jaquettes libérés. */
    @Synchronized
    private fun maj(n: IndexJaquettes, effacer: Collection<String?> = emptyList()) {
        index = n
        // Files are deleted before the new index is written. After a crash in between, index.json
        // may list missing files, which the isFile checks treat as absent.
        effacer.filterNotNull().forEach { File(dossier, it).delete() }
        val tmp = File(dossier, "index.json.tmp")
        runCatching {
            tmp.writeText(json.encodeToString(IndexJaquettes.serializer(), n))
            // A failed write or rename is swallowed; the in-memory index and occupe are still
            // updated.
            tmp.renameTo(fichierIndex)
        }
        _occupe.value = n.total()
    }

    /** Entrée d'index pour une URL (ou null). */
    @Synchronized
    fun entree(url: String): EntreeJaquette? = index.entrees[url]

    @Synchronized
    fun decidee(url: String): Boolean = index.decidee(url)

    fun fichier(e: EntreeJaquette): File = File(dossier, e.fichier)

    /** Copie sur disque pour cette URL ; null si elle est absente. */
    @Synchronized
    fun copie(url: String): File? = index.entrees[url]?.let { fichier(it) }?.takeIf { it.isFile }

    /** Jaquette servie depuis le disque si l'index le permet ; sinon GET —
     *  conditionnel (ETag / Last-Modified) à la revalidation, direct sinon —,
     *  réduction, rangement. Verrouillé par URL : deux appels concurrents
     *  n'en font qu'un. */
    fun obtenir(url: String, type: TypeJaquette = TypeJaquette.POCHETTE): File? {
        val o = verrous.computeIfAbsent(url) { Any() }
        val f = synchronized(o) { obtenirSeul(url, type) }
        // Caps the lock map at 500 URLs by dropping every entry at once; a caller arriving
        // afterwards gets a fresh lock object for its URL.
        if (verrous.size > 500) verrous.clear()
        return f
    }

    private fun obtenirSeul(url: String, type: TypeJaquette): File? {
        // Anything not http(s) is a local source. An existing copy is served without revalidation,
        // and a missing one is read through lireLocal.
        val local = !url.startsWith("https://") && !url.startsWith("http://")
        val (periphe, action) = synchronized(this) {
            // Entrée retenue seulement si son fichier est encore sur disque.
            val e0 = index.entrees[url]
            // An entry whose file vanished from disk counts as missing and forces a download.
            val e = e0.takeIf { it != null && fichier(it).isFile }
            val action = when {
                e == null -> ActionCache.TELECHARGER
                local -> ActionCache.SERVIR
                else -> index.action(url, maintenant(), enLigne(), revalidation())
            }
            // Servie depuis le disque : on la marque lue et on sort.
            if (e != null && action == ActionCache.SERVIR) {
                // The access update stays in memory only: no index write here, so it reaches disk
                // with the next maj call.
                index = index.accede(url, maintenant())
                journal("disque $url")
                // synchronized is inline, so this return leaves obtenirSeul directly and releases
                // the monitor.
                return fichier(e)
            }
            e to action
        }
        if (local) {
            val octets = lireLocal(url) ?: return null
            return ranger(url, octets, type)
        }
        val requete = Request.Builder().url(url).apply {
            // Revalidation : requête conditionnelle avec l'ETag et la date
            // de modification mémorisés, s'ils existent.
            if (action == ActionCache.REVALIDER) {
                periphe?.etag?.let { header("If-None-Match", it) }
                periphe?.modifiee?.let { header("If-Modified-Since", it) }
            }
        }.build()
        // Counted before the call, so failed requests are included.
        synchronized(this) { requetes++ }
        journal("réseau ${action.name.lowercase()} $url")
        // Only IOException falls back to the old copy; other exceptions propagate.
        return try {
            client.newCall(requete).execute().use { r ->
                // 304 : la copie existante reste valable, on la marque revalidée.
                if (r.code == 304 && periphe != null) {
                    synchronized(this) { maj(index.revalidee(url, maintenant())) }
                    return fichier(periphe)
                }
                // Erreur ou corps vide : la copie périmée vaut mieux que rien.
                if (!r.isSuccessful) return periphe?.let { fichier(it) }
                val octets = r.body?.bytes() ?: return periphe?.let { fichier(it) }
                // Mur de 5 Mo au téléchargement, avant la réduction.
                if (octets.size > 5 * 1024 * 1024) return periphe?.let { fichier(it) }
                // Rangement raté : la copie périmée vaut mieux que l'absence d'image.
                return ranger(url, octets, type,
                    etag = r.header("ETag"), modifiee = r.header("Last-Modified"))
                    ?: periphe?.let { fichier(it) }
            }
        } catch (_: IOException) {
            // Pas de réseau : on sert le périmé si on l'a, null sinon.
            return periphe?.let { fichier(it) }
        }
    }

    /** Réduction d'un blob frais, écriture atomique du fichier, inscription
     *  dans l'index et éviction. [etag] et [modifiee] sont mémorisés pour la
     *  revalidation conditionnelle. */
    fun ranger(
        url: String,
        octets: ByteArray,
        type: TypeJaquette = TypeJaquette.POCHETTE,
        etag: String? = null,
        modifiee: String? = null,
    ): File? {
        // Réduction hors du moniteur.
        val reduite = reduire(octets) ?: return null
        val f = File(dossier, nom(url) + if (reduite.type == "image/png") ".png" else ".jpg")
        val tmp = File(dossier, f.name + ".tmp")
        val ecrit = runCatching {
            tmp.writeBytes(reduite.octets)
            // renameTo reports failure as false, and exceptions also become false. Either way the
            // .tmp is removed and null is returned.
            tmp.renameTo(f)
        }.getOrDefault(false)
        if (!ecrit) { tmp.delete(); return null }
        synchronized(this) {
            val t = maintenant()
            // If PNG/JPEG changes, the name changes (same hash, other extension) and the old file
            // must be freed. If the name is the same, the file was just overwritten and must stay.
            val perime = index.entrees[url]?.fichier?.takeIf { it != f.name } // changement PNG/JPEG
            val (idx, liberes) = index.ajouter(EntreeJaquette(url, f.name, f.length(), type, t, t, t, etag, modifiee))
                .evincer(max())
            // perime may be null; maj drops nulls before deleting.
            maj(idx, liberes + perime)
        }
        // Eviction may have removed the file just written, for instance when it alone exceeds
        // max(). Then null is returned.
        return f.takeIf { it.isFile }
    }

    // ---- Décisions titre ↔ jaquette ----------

    /** Mémorise l'URL choisie pour ce titre. */
    @Synchronized
    fun decider(artiste: String, titre: String, url: String) {
        val cle = Normalisation.cleTitre(artiste, titre)
        // Skips the disk write when the decision is unchanged.
        if (index.decisions[cle] != url) maj(index.decider(cle, url))
    }

    /** L'URL retenue pour ce titre, ou null. */
    @Synchronized
    fun decision(artiste: String, titre: String): String? =
        index.decisions[Normalisation.cleTitre(artiste, titre)]

    /** Note les jaquettes exposées par le site — voir [IndexJaquettes.noterSite]. */
    @Synchronized
    fun noterSite(l: List<Triple<String, String, String>>) {
        val idx = index.noterSite(l, maintenant())
        // Writes only when the index differs.
        if (idx != index) maj(idx)
    }

    /** Jaquette du site notée pour ce titre (ou null). */
    @Synchronized
    fun site(artiste: String, titre: String): String? =
        index.site(artiste, titre, maintenant())

    /** Oublie le titre, et efface le fichier libéré s'il y en a un. */
    @Synchronized
    fun oublierTitre(artiste: String, titre: String) {
        val (idx, libere) = index.oublierTitre(Normalisation.cleTitre(artiste, titre))
        if (idx != index) maj(idx, listOf(libere))
    }

    /** Oublie l'URL, et efface le fichier libéré s'il y en a un. */
    @Synchronized
    fun oublierUrl(url: String) {
        val (idx, libere) = index.oublierUrl(url)
        if (idx != index) maj(idx, listOf(libere))
    }

    /** Supprime tous les fichiers sauf index.json et repart d'un index vide. */
    @Synchronized
    fun vider() {
        // index.json.tmp is deleted too; maj then rewrites index.json.
        dossier.listFiles()?.forEach { if (it.name != "index.json") it.delete() }
        maj(IndexJaquettes())
    }

    /** Applique le plafond courant, en évinçant si besoin. */
    @Synchronized
    fun appliquerMax() {
        val (idx, libere) = index.evincer(max())
        if (idx != index) maj(idx, libere)
    }

    /** Pochettes https présentes sur disque, avec leur URL. */
    @Synchronized
    fun pochettes(): List<Pair<String, File>> =
        index.entrees.values
            .filter { it.type == TypeJaquette.POCHETTE && it.url.startsWith("https://") }
            .mapNotNull { e -> fichier(e).takeIf { it.isFile }?.let { e.url to it } }
}
