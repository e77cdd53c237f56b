package fr.talraria.acemymusic.lecture

import android.content.Context
import fr.talraria.acemymusic.coeur.CacheJaquettes
import fr.talraria.acemymusic.coeur.MusicBrainz
import fr.talraria.acemymusic.reseau.ClientMusicBrainz
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Résolveur de pochette via MusicBrainz + Cover Art Archive, avec un cache des résultats sur
 * disque et un cache des pochettes embarquées (APIC).
 */
class ResolveurJaquettes(
    context: Context,
    private val client: ClientMusicBrainz,
) : SourcePochette {
    override val nom = "MusicBrainz + Cover Art Archive"

    private val fichierCache = File(context.filesDir, "jaquettes.json")

    /** Dossier du cache des pochettes embarquées (APIC), servies en URL file://. */
    private val dossierApic = File(context.cacheDir, "jaquettes").apply { mkdirs() }

    /**
     * Serialises lookups so the lazy cache load, the cache update and the file write never
     * interleave between two concurrent calls.
     */
    private val verrou = Mutex()
    private var cache: CacheJaquettes? = null

    /**
     * L'URL de pochette est-elle exclue pour cet artiste et ce titre ? Par défaut, rien n'est
     * exclu.
     */
    @Volatile
    var exclue: (artiste: String, album: String, url: String) -> Boolean = { _, _, _ -> false }

    override suspend fun chercher(artiste: String, titre: String): String? =
        coverArt(artiste, titre)

    /**
     * Cache lu depuis le fichier une seule fois (hors du thread principal), puis gardé en
     * mémoire.
     */
    private suspend fun cache(): CacheJaquettes = cache ?: withContext(Dispatchers.IO) {
        CacheJaquettes.charger(fichierCache.takeIf { it.isFile }?.readText())
    }.also { cache = it }

    /**
     * Cherche l'URL de pochette de la piste : d'abord dans le cache, sinon en sondant un à un
     * les candidats MusicBrainz. Le résultat, même null, est mis en cache, sauf en cas d'échec
     * réseau.
     */
    suspend fun coverArt(artiste: String, titre: String): String? = verrou.withLock {
        val cache = cache()
        // Timestamps passed to the cache are in seconds, not milliseconds.
        val maintenant = System.currentTimeMillis() / 1000
        val enCache = cache.lire(artiste, titre, maintenant)
        if (enCache != null) {
            // Entrée sans URL : absence de pochette déjà connue.
            val u = enCache.url ?: return null
            // Une entrée exclue ne sert pas : on cherche une autre pochette.
            if (!exclue(artiste, titre, u)) return u
        }

        // Recherche en échec : null, sans rien mettre en cache.
        val resp = client.rechercher(artiste, titre)
        if (!resp.ok) return null

        var trouve: String? = null
        // Candidates are probed in the order candidatsMbid returns them, and the first accepted
        // image wins.
        for ((mbid, _) in MusicBrainz.candidatsMbid(resp.corps, artiste, titre)) {
            val image = MusicBrainz.urlImage(mbid)
            // Le candidat exclu est sauté : on cherche une autre pochette.
            if (exclue(artiste, titre, image)) continue
            // Code 0 (pas de réponse) : échec transitoire, rien n'est mis en cache.
            val code = client.imageExiste(image)
            // Returns before writing, so the same track is queried again on the next call.
            if (code == 0) return null
            // Succès ou redirection : la pochette existe ; tout autre code passe au candidat suivant.
            if (code in listOf(200, 307, 308, 301, 302, 303)) { trouve = image; break }
        }
        // Un null écrit marque l'absence de pochette.
        cache.ecrire(artiste, titre, trouve, maintenant)
        val texte = cache.serialiser()
        // Écriture dans un fichier temporaire, puis renommage.
        withContext(Dispatchers.IO) {
            // The temporary file sits next to the target so the rename stays within one directory.
            val tmp = File(fichierCache.parentFile, "${fichierCache.name}.tmp").apply {
                writeText(texte)
            }
            tmp.renameTo(fichierCache)
        }
        return trouve
    }

    /**
     * Enregistre une pochette embarquée (APIC) dans le cache et renvoie son URL file://, ou
     * null si les octets sont vides ou dépassent 2 Mio.
     */
    suspend fun apic(octets: ByteArray, mime: String?): String? = withContext(Dispatchers.IO) {
        // 2 * 1024 * 1024 = 2,097,152 bytes, the largest size accepted.
        if (octets.isEmpty() || octets.size > 2 * 1024 * 1024) return@withContext null
        // A null MIME type, or any type without "png", gives a .jpg name.
        val extension = if (mime?.contains("png") == true) "png" else "jpg"
        val empreinte = MessageDigest.getInstance("SHA-1").digest(octets)
            .joinToString("") { "%02x".format(it) }.take(20)
        val fichier = File(dossierApic, "apic-$empreinte.$extension")
        // An existing file with the same digest already holds these bytes, so it is not rewritten.
        if (!fichier.isFile) fichier.writeBytes(octets)
        // On ne garde que les 20 fichiers les plus récents.
        dossierApic.listFiles()?.sortedByDescending { it.lastModified() }
            ?.drop(20)?.forEach { it.delete() }
        fichier.toURI().toString()
    }
}
