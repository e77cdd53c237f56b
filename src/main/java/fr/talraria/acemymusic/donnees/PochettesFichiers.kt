package fr.talraria.acemymusic.donnees

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.util.Size
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.DossiersSuivis
import fr.talraria.acemymusic.coeur.MurBibliotheque
import fr.talraria.acemymusic.coeur.OggCommentaires
import fr.talraria.acemymusic.coeur.PochetteManuelle
import fr.talraria.acemymusic.getRadios
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Pochettes des fichiers musicaux locaux.
 *
 * Chaque pochette est extraite une fois (tag OGG/Opus, miniature système ou
 * image du dossier), ré-encodée en JPEG dans le cache, et l'affichage ne
 * relit que ce cache. Les fichiers déjà en cache ne sont JAMAIS relus.
 *
 * Tout tourne sur UN travailleur dédié (`fond`) : on lit séquentiellement.
 */
class PochettesFichiers(private val contexte: Context) {

    private val app: RadiosApp get() = contexte.getRadios()
    private val dossier = File(contexte.filesDir, "pochettes").apply { mkdirs() }

    /** UN seul fil : lecture séquentielle. */
    private val unSeul = Dispatchers.IO.limitedParallelism(1)
    /**
     * With SupervisorJob, one failed extraction does not cancel the others.
     */
    private val fond = CoroutineScope(SupervisorJob() + unSeul)

    /** clés en cours (évite les doubles lancements). */
    private val demandes = ConcurrentHashMap.newKeySet<String>()

    /** S'incrémente après chaque extraction réussie → les écrans rechargent. */
    private val _version = MutableStateFlow(0L)
    val version: StateFlow<Long> = _version.asStateFlow()

    /** Nombre d'extractions lancées. */
    @Volatile
    var extractions: Int = 0
        private set

    /** Clé stable d'un fichier (cache + nom de fichier). */
    private fun cle(f: FichierIndexe): String = MessageDigest.getInstance("SHA-1")
        .digest((f.cleAudio ?: "${f.id}-${f.taille}-${f.modifie}").toByteArray())
        .joinToString("") { "%02x".format(it) }

    private fun nom(cleAudio: String): String = MessageDigest.getInstance("SHA-1")
        .digest(cleAudio.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun image(cle: String) = File(dossier, "fichier-$cle.jpg")
    private fun sans(cle: String) = File(dossier, "fichier-$cle.sans")

    /**
     * Copie la pochette en cache (et le marqueur « sans ») de l'ancienne clé
     * audio vers la nouvelle. Renvoie le nombre de fichiers copiés.
     */
    fun remplacerCle(
        avant: String,
        apres: String,
    ): Int {
        val a = nom(avant)
        val b = nom(apres)
        var n = 0
        for ((ancien, nouveau) in listOf(image(a) to image(b), sans(a) to sans(b))) {
            // An existing destination is never overwritten. n only counts copies that succeeded.
            if (ancien.isFile && !nouveau.exists()) {
                runCatching {
                    ancien.copyTo(nouveau)
                    n++
                }
            }
        }
        if (n > 0) _version.value++
        return n
    }

    /** JPEG du cache pour un nom `fichier-<sha1>`, ou null. */
    fun fichierParNom(n: String): File? {
        // Only names in the exact form produced by cle() are accepted, so no separator or other
        // path text reaches File.
        if (!n.matches(Regex("^fichier-[0-9a-f]{40}$"))) return null
        return File(dossier, "$n.jpg").takeIf { it.isFile }
    }

    /**
     * URI Coil de la pochette d'un fichier, ou null. Déclenche l'extraction
     * si besoin (jamais en synchrone : au premier passage l'affichage
     * rafraîchira via [version]).
     */
    fun pour(
        f: FichierIndexe,
        extraire: Boolean = true,
    ): String? {
        // HD d'abord : pochette retenue pour ce fichier.
        app.pochettesHd.affichee(f)?.let { return it }
        val cle = cle(f)
        image(cle).takeIf { it.isFile }?.let {
            // content:// vers le cache local, versionné par la date du fichier.
            return "content://${contexte.packageName}.images/p/fichier-$cle?v=${it.lastModified()}"
        }
        if (!extraire || sans(cle).isFile) return null
        // add() on the concurrent set claims the key atomically, so only one extraction per key is
        // queued. The finally block frees the key even if extraction throws.
        if (demandes.add(cle)) {
            fond.launch {
                try {
                    if (extraire(f, cle)) _version.value++
                } finally {
                    demandes.remove(cle)
                }
            }
        }
        return null
    }

    /**
     * Comme [pour], mais on attend l'extraction si besoin — jamais en
     * arrière-plan abandonné.
     */
    suspend fun attendre(f: FichierIndexe): String? {
        pour(f, extraire = false)?.let { return it }
        val cle = cle(f)
        withContext(unSeul) {
            // Rechecked on the single worker, because the cache may have been filled after the
            // first pour.
            if (image(cle).isFile || sans(cle).isFile) return@withContext
            // If the key is already claimed, no second extraction runs here. The result then
            // depends on whether that other run has finished.
            if (demandes.add(cle)) {
                try {
                    if (extraire(f, cle)) _version.value++
                } finally {
                    demandes.remove(cle)
                }
            }
        }
        return pour(f, extraire = false)
    }

    /** Lecture + miniature + cache. Renvoie s'il y a une pochette. */
    private fun extraire(
        f: FichierIndexe,
        c: String,
    ): Boolean {
        // Counts every attempt, including failures.
        extractions++
        val bmp = runCatching { lire(f) }.getOrNull()
        if (bmp == null) {
            // The "sans" marker stops any further attempt: pour and attendre return null for this
            // key from now on.
            runCatching { sans(c).createNewFile() }
            return false
        }
        val tmp = File(dossier, "fichier-$c.jpg.tmp")
        val ok =
            runCatching {
                tmp.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 85, it) }
            }.getOrDefault(false)
        // The JPEG is written to a .tmp file and then renamed, so image(c).isFile is only true for
        // a finished file. A failed write or rename returns false with no "sans" marker, so a
        // later call retries.
        return ok && tmp.renameTo(image(c))
    }

    /** Bytes bruts du tag (Vorbis/Opus) sinon image du dossier ou miniature système. */
    private fun lire(f: FichierIndexe): Bitmap? {
        val uri = Uri.parse(f.uri)

        // OGG/Opus : on lit la pochette dans le tag.
        val ogg = f.format.lowercase() in setOf("ogg", "opus", "oga") ||
            f.mime?.contains("ogg") == true ||
            f.mime?.contains("opus") == true
        if (ogg) {
            val octets = runCatching {
                contexte.contentResolver.openInputStream(uri)?.use {
                    OggCommentaires.lire(it).pochette
                }
            }.getOrNull()
            // Tags over 5 MiB (5,242,880 bytes) are ignored, and the code falls through to the
            // other sources.
            if (octets != null && octets.size <= 5 * 1024 * 1024) {
                decoder(octets)?.let { return it }
            }
        }

        // Fichier d'un dossier suivi : pas de `loadThumbnail`, on prend
        // l'image du dossier.
        if (DossiersSuivis.estSuivi(f.id)) {
            return imageDossier(uri)
                ?.let { cover -> runCatching { contexte.contentResolver.openInputStream(cover)?.use { it.readBytes() } }.getOrNull() }
                ?.takeIf { it.size <= 5 * 1024 * 1024 }
                ?.let(::decoder)
        }
        // Miniature système demandée à 600 px.
        return if (Build.VERSION.SDK_INT >= 29) {
            runCatching { contexte.contentResolver.loadThumbnail(uri, Size(600, 600), null) }.getOrNull()?.reduire()
        } else {
            null
        }
    }

    private fun imageDossier(doc: Uri): Uri? = runCatching {
        val documentId = DocumentsContract.getDocumentId(doc)
        // An id with no '/' has no parent folder, so there is no folder image.
        val dossierDoc = documentId.substringBeforeLast('/', "").takeIf { it.isNotEmpty() } ?: return@runCatching null
        val enfants = DocumentsContract.buildChildDocumentsUriUsingTree(doc, dossierDoc)
        val cle = hashMapOf<String, String>()
        contexte.contentResolver.query(enfants, arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null)?.use { cursor ->
            while (cursor.moveToNext()) {
                val nom = cursor.getString(1) ?: continue
                val id = cursor.getString(0) ?: continue
                cle[nom] = id
            }
        }
        MurBibliotheque.imageDossier(cle.keys)?.let {
            DocumentsContract.buildDocumentUriUsingTree(doc, cle.getValue(it))
        }
    }.getOrNull()

    private fun decoder(octets: ByteArray): Bitmap? = runCatching {
        val bornes =
            BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
        BitmapFactory.decodeByteArray(octets, 0, octets.size, bornes)
        // A width of 0 or less means the bytes are not a decodable image.
        if (bornes.outWidth <= 0) return@runCatching null
        var facteur = 1
        val cote = max(bornes.outWidth, bornes.outHeight)
        // Halves while the long side stays at least 600 px. For example, a 3000 px side gives
        // factor 4 (a 750 px decode), then reduire brings it to 600.
        while (cote / (facteur * 2) >= 600) facteur *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = facteur }
        BitmapFactory.decodeByteArray(octets, 0, octets.size, opts)?.reduire()
    }.getOrNull()

    /** ≤ 600 px côté long. */
    private fun Bitmap.reduire(): Bitmap {
        val (largeur, hauteur) = PochetteManuelle.reduire(width, height, 600)
        // Returns the same instance when it is already within 600 px.
        if (largeur == width && hauteur == height) return this
        return Bitmap.createScaledBitmap(this, largeur, hauteur, true)
    }
}
