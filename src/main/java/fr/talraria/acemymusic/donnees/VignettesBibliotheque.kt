package fr.talraria.acemymusic.donnees

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.DocumentsContract
import android.util.LruCache
import android.util.Size

import androidx.core.content.edit
import androidx.core.net.toUri

import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.DossiersSuivis
import fr.talraria.acemymusic.coeur.MurBibliotheque

import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest

import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Pochettes des fichiers de bibliothèque : un JPEG d'au plus 256×256 par fichier,
 * dans le cache de l'appli.
 *
 * Ordre des sources :
 *  1. pochette choisie (sélecteur de pochettes) ;
 *  2. pochette du fichier (vignette du média, ou image du dossier pour un
 *     dossier suivi) ;
 *  3. vignette déjà connue pour la carte.
 *
 * L'affichage lit d'abord un cache mémoire ; le JPEG ne s'écrit qu'une fois sur
 * disque, et l'examen en arrière-plan groupe ses lectures par dossier.
 */
class VignettesBibliotheque(private val app: RadiosApp) {

    private val dossier = File(app.cacheDir, "vignettes-biblio").apply { mkdirs() }
    private val prefs = app.getSharedPreferences("bibliotheque", Context.MODE_PRIVATE)
    /**
     * Display and the background scan share these three slots, so at most three decodes run at
     * once.
     */
    private val decodage = Dispatchers.IO.limitedParallelism(3)
    /**
     * The limit is in bytes because sizeOf returns byteCount. A 256×256 RGB_565 bitmap is 131072
     * bytes, so a 256 MB heap (32 MB cache) holds about 256 covers.
     */
    private val memoire = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 8).toInt()) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    /** Nombre de pochettes lues à la source, faute d'être déjà sur disque. */
    @Volatile var lectures = 0
        private set

    /** Affichage en mur, retenu dans les préférences. */
    private val _mur = MutableStateFlow(prefs.getBoolean("mur", false))
    val mur = _mur.asStateFlow()

    fun changerMur(v: Boolean) {
        _mur.value = v
        prefs.edit { putBoolean("mur", v) }
    }

    /**
     * La pochette déjà en mémoire, sans lecture du disque ni de la photothèque.
     */
    fun enMemoire(f: FichierIndexe, artiste: String, titre: String): Vignette? {
        // A chosen cover not yet in memory is passed over here, and the file's cover may be shown
        // until vignette() returns.
        app.pochettes.pour(artiste, titre)?.let { uri ->
            memoire.get(cleUri(uri))?.let { return Vignette(it, SourceVignette.CHOISIE) }
        }
        return memoire.get(cleFichier(f))?.let { Vignette(it, SourceVignette.FICHIER) }
    }

    suspend fun vignette(f: FichierIndexe, artiste: String, titre: String): Vignette =
        withContext(decodage) {
            SystemClock.elapsedRealtime()
            app.pochettes.pour(artiste, titre)?.let { uri ->
                parUri(uri)?.let { return@withContext Vignette(it, SourceVignette.CHOISIE) }
            }
            // Suspension points between sources let a cancelled request stop before the next read.
            yield()
            duFichier(f)?.let { return@withContext Vignette(it, SourceVignette.FICHIER) }
            yield()
            deja(artiste, titre)?.let { uri ->
                parUri(uri)?.let { return@withContext Vignette(it, SourceVignette.CACHE) }
            }
            Vignette(null, SourceVignette.AUCUNE)
        }

    /**
     * Vrai s'il y a l'image à montrer, faux s'il n'y en a pas, null si rien n'est
     * encore su. Un fichier examiné sans pochette se retient par un marqueur
     * « .sans » sur disque.
     */
    fun pochetteConnue(f: FichierIndexe, artiste: String, titre: String): Boolean? {
        if (f.pochette != null || deja(artiste, titre) != null) return true
        val cle = cleFichier(f)
        return if (File(dossier, "$cle.jpg").isFile) true
        else if (File(dossier, "$cle.sans").isFile) false
        else null
    }

    /**
     * L'arrière-plan examine les fichiers dont la pochette n'est pas encore connue,
     * groupés par dossier ; [progression] reçoit l'indice du groupe en cours et le
     * nombre de groupes.
     */
    suspend fun examiner(
        l: List<Triple<FichierIndexe, String, String>>,
        progression: (Int, Int) -> Unit = { _, _ -> },
    ) {
        val aFaire = l.filter { (f, artiste, titre) ->
            pochetteConnue(f, artiste, titre) == null
        }.map { it.first }
        // Files without a folder are grouped by their URI up to the last '/'.
        val groupes = buildMap<String, MutableList<FichierIndexe>> {
            aFaire.forEach { f ->
                getOrPut(f.dossier.ifBlank { f.uri.substringBeforeLast('/') }) { mutableListOf() } += f
            }
        }.values.toList()
        groupes.forEachIndexed { i, groupe ->
            progression(i, groupes.size)
            // Background reads stay on disk only, so they do not push covers on screen out of the
            // memory cache.
            withContext(decodage) { groupe.forEach { duFichier(it, garderEnMemoire = false) } }
        }
        // The final call marks the end. An empty list gives a single call with (0, 0).
        progression(groupes.size, groupes.size)
    }

    private fun deja(artiste: String, titre: String): String? =
        app.pochettes.pourCarte(artiste, titre, null, null) ?: app.pochettes.vignettePrete(artiste, titre)

    /**
     * Size and modification time are part of the key, so a changed file gets a new key and is read
     * again. A negative id would put a second "-" next to the separator, hence the "m": id -5
     * gives "fm5-3400-1700", id 12 gives "f12-3400-1700".
     */
    internal fun cleFichier(f: FichierIndexe): String =
        // un identifiant négatif s'écrit précédé d'un « m »
        "f${if (f.id < 0) "m${-f.id}" else f.id}-${f.taille}-${f.modifie}"

    private fun cleUri(u: String): String {
        val octets = MessageDigest.getInstance("SHA-1").digest(u.toByteArray())
        return "u" + octets.joinToString("") { "%02x".format(it) }
    }

    /**
     * La pochette d'un fichier : mémoire, puis disque, puis fichier lui-même. Un
     * fichier sans pochette se retient par un marqueur « .sans ».
     * @param garderEnMemoire faux pour ne garder la pochette que sur disque.
     */
    internal fun duFichier(f: FichierIndexe, garderEnMemoire: Boolean = true): Bitmap? {
        val cle = cleFichier(f)
        memoire.get(cle)?.let { return it }
        val jpg = File(dossier, "$cle.jpg")
        val vide = File(dossier, "$cle.sans")
        if (vide.isFile) return null
        if (jpg.isFile) return decoder(jpg)?.also { if (garderEnMemoire) memoire.put(cle, it) }

        synchronized(this) { lectures++ }
        val lue = runCatching { lireFichier(f) }.getOrNull()?.let { carre(it) }
        // Any failure, including an exception while reading, leaves the marker. The file is then
        // not read again until its key changes.
        if (lue == null) { runCatching { vide.createNewFile() }; return null }
        ecrire(lue, jpg)
        if (garderEnMemoire) memoire.put(cle, lue)
        return lue
    }

    private fun lireFichier(f: FichierIndexe): Bitmap? {
        val cr = app.contentResolver
        val uri = f.uri.toUri()
        if (!DossiersSuivis.estSuivi(f.id))
            return if (Build.VERSION.SDK_INT >= 29)
                runCatching { cr.loadThumbnail(uri, Size(256, 256), null) }.getOrNull()
            else f.pochette?.toUri()?.let(::lireUri)
        // dossier suivi : ni loadThumbnail ni MediaStore ; la pochette connue,
        // sinon l'image du dossier par l'arbre accordé
        return f.pochette?.toUri()?.let(::lireUri)
            ?: imageDossierSuivi(uri)?.let(::lireUri)
    }

    private fun imageDossierSuivi(doc: Uri): Uri? {
        return runCatching {
            // A document id without '/' has no parent. The return leaves the whole function with
            // null.
            val parent = DocumentsContract.getDocumentId(doc).substringBeforeLast('/', "")
            if (parent.isEmpty()) return null
            val tree = DocumentsContract.buildChildDocumentsUriUsingTree(doc, parent)
            val noms = HashMap<String, String>()
            app.contentResolver.query(
                tree,
                arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME),
                null, null, null,
            )?.use { c -> while (c.moveToNext()) c.getString(1)?.let { noms[it] = c.getString(0) ?: return@let } }
            // getValue throws if the chosen name is not a key; runCatching turns that into null.
            MurBibliotheque.imageDossier(noms.keys)?.let {
                DocumentsContract.buildDocumentUriUsingTree(doc, noms.getValue(it))
            }
        }.getOrNull()
    }

    private fun parUri(u: String): Bitmap? {
        val cle = cleUri(u)
        memoire.get(cle)?.let { return it }
        val jpg = File(dossier, "$cle.jpg")
        if (jpg.isFile) return decoder(jpg)?.also { memoire.put(cle, it) }

        synchronized(this) { lectures++ }
        val lu = if (u.startsWith("http")) {
            // adresse web : l'image vient de la copie gardée par les jaquettes
            app.jaquettes.copie(u)?.let { decoder(it, reduire = true) }
        } else {
            lireUri(u.toUri())
        }
        // Unlike file covers, a failed URI leaves no marker, so it is tried again next time.
        val carree = lu?.let { carre(it) } ?: return null
        ecrire(carree, jpg)
        memoire.put(cle, carree)
        return carree
    }

    private fun lireUri(u: Uri): Bitmap? {
        return runCatching {
            val cr = app.contentResolver
            val bornes = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            cr.openInputStream(u)?.use { BitmapFactory.decodeStream(it, null, bornes) }
            // outWidth is 0 when no stream opened and -1 when the bounds could not be read.
            if (bornes.outWidth <= 0) return null
            val opts = BitmapFactory.Options().apply {
                inSampleSize = echantillon(bornes.outWidth, bornes.outHeight)
                // RGB_565 takes half the memory of ARGB_8888 and keeps no alpha.
                inPreferredConfig = Bitmap.Config.RGB_565
            }
            cr.openInputStream(u)?.use { BitmapFactory.decodeStream(it, null, opts) }
        }.getOrNull()
    }

    private fun decoder(f: File, reduire: Boolean = false): Bitmap? = runCatching {
        val opts = BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.RGB_565 }
        // Only web copies can be large; the cached JPEGs are already at most 256 px.
        if (reduire) {
            BitmapFactory.Options().apply {
                inJustDecodeBounds = true
                BitmapFactory.decodeFile(f.path, this)
            }.let { bornes -> opts.inSampleSize = echantillon(bornes.outWidth, bornes.outHeight) }
        }
        BitmapFactory.decodeFile(f.path, opts)
    }.getOrNull()

    /** Plus grand facteur de réduction (puissance de deux) qui garde au moins 256 px au petit côté. */
    private fun echantillon(l: Int, h: Int): Int {
        var facteur = 1
        // For 1000×800, 800/2=400 is at least 256 but 800/4=200 is not, so the factor is 2 and the
        // decode is 500×400.
        while (min(l, h) / (facteur * 2) >= 256) facteur *= 2
        return facteur
    }

    /** Rognée au centre et réduite à 256 px au plus. */
    private fun carre(b: Bitmap): Bitmap {
        val cote = min(b.width, b.height).coerceAtMost(256)
        if (b.width == cote && b.height == cote) return b
        // For 1000×800, an 800×800 square is cut from x=100, then scaled to 256. For 200×300, the
        // side is 200 and the crop starts at y=50; nothing is enlarged.
        val x = (b.width - min(b.width, b.height)) / 2
        val y = (b.height - min(b.width, b.height)) / 2
        val coupee = Bitmap.createBitmap(b, x, y,
            min(b.width, b.height), min(b.width, b.height))
        if (coupee.width == cote) return coupee
        return Bitmap.createScaledBitmap(coupee, cote, cote, true)
    }

    /** Écrit dans un fichier temporaire puis le renomme en [cible]. */
    private fun ecrire(b: Bitmap, cible: File) = runCatching {
        // Readers only see a complete JPEG, because the name changes after writing. Write errors
        // are swallowed and the caller still gets its bitmap.
        val tmp = File(dossier, "${cible.name}.tmp")
        FileOutputStream(tmp).use { b.compress(Bitmap.CompressFormat.JPEG, 82, it) }
        tmp.renameTo(cible)
    }

    /** Place occupée par les vignettes sur disque, en octets. */
    fun occupe(): Long = dossier.listFiles()?.sumOf { it.length() } ?: 0L

    companion object {
        @Volatile private var instance: VignettesBibliotheque? = null
        fun de(c: Context): VignettesBibliotheque = instance
            ?: synchronized(this) {
                // The application context must be a RadiosApp, otherwise the cast throws.
                instance ?: VignettesBibliotheque(c.applicationContext as RadiosApp)
                    .also { instance = it }
            }
    }
}
