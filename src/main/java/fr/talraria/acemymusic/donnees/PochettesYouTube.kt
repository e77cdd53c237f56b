package fr.talraria.acemymusic.donnees

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import fr.talraria.acemymusic.coeur.CandidatYouTube
import fr.talraria.acemymusic.coeur.PochetteYouTube
import fr.talraria.acemymusic.reseau.Http
import java.io.File
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Pochettes YouTube recadrées en carré et gardées sur l'appareil.

La mise en cache se fait en tâche de fond : la vignette est téléchargée, recadrée
et écrite dans le dossier des pochettes, puis exposée via son URI (content://).
Les pochettes connues sont notées par videoId via [noter]. */
class PochettesYouTube(
    private val context: Context,
    /** Résout le videoId d'un morceau YouTube. */
    private val lien: (artiste: String, titre: String) -> String?,
) {
    private val prefs =
        context.getSharedPreferences("youtube-pochettes", Context.MODE_PRIVATE)
    internal val dossier = File(context.filesDir, "pochettes").also(File::mkdirs)
    private val portee = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val verrou = Mutex()
    private val enCours = Collections.synchronizedSet(mutableSetOf<String>())

    /** Note la pochette de chaque candidat, par videoId. */
    fun noter(candidats: List<CandidatYouTube>) {
        val edition = prefs.edit()
        for (c in candidats) {
            val v = c.pochette
            if (v != null) edition.putString(c.videoId, v)
        }
        edition.apply()
        // Garde-fou : au-delà de 4000 entrées, tout est effacé.
        if (prefs.all.size > 4000) prefs.edit().clear().apply()
    }

    fun videoId(artiste: String, titre: String): String? = lien(artiste, titre)

    /** Pochette notée pour ce morceau, ou `null`. */
    fun carree(artiste: String, titre: String): String? =
        videoId(artiste, titre)?.let { prefs.getString(it, null) }

    private fun fichier(id: String) = File(dossier, "yt-$id.jpg")

    /** URI d'une vignette déjà recadrée, ou `null` ; lance la mise en cache si besoin. */
    fun vignette(artiste: String, titre: String, preparer: Boolean = true): String? {
        val id = videoId(artiste, titre) ?: return null
        val fichier = fichier(id)
        // The v= query is the file's modification time, so the URI changes each time the square
        // image is rewritten.
        if (fichier.isFile) return "content://${context.packageName}.images/p/yt-$id?v=${fichier.lastModified()}"
        // add returns false while a job for this id is running, so each id is prepared at most
        // once at a time. The finally frees the id even on failure, so a later call can retry.
        if (preparer && enCours.add(id)) {
            portee.launch {
                try {
                    recadrer(id)
                } finally {
                    enCours.remove(id)
                }
            }
        }
        return null
    }

    /** Télécharge + recadre et écrit le .jpg dans le dossier des pochettes.
     * Sérialisée ; renvoie le fichier final (déjà en cache si rappelé). */
    suspend fun recadrer(id: String): File? = verrou.withLock {
        val cible = fichier(id)
        // This is checked again under the lock, so a call queued behind another for the same id
        // finds the finished file.
        if (cible.isFile) return@withLock cible
        val url = PochetteYouTube.vignette(id) ?: return@withLock null
        val source = File(context.cacheDir, "yt-$id.tmp")
        // Downloads are capped at 2,097,152 bytes (2 MiB). On failure, any partial source file is
        // deleted.
        if (!Http.telecharger(url, source, 2_097_152L)) {
            source.delete()
            return@withLock null
        }
        // Decoding and the pixel scan are CPU work, moved off the IO dispatcher.
        withContext(Dispatchers.Default) {
            try {
                val original = BitmapFactory.decodeFile(source.path) ?: return@withContext null
                // Les pixels presque noirs (barres) sont exclus du recadrage.
                val (x, y, cote) =
                    PochetteYouTube.recadrage(original.width, original.height) { px, py ->
                        PochetteYouTube.presqueNoir(original.getPixel(px, py))
                    }
                val carre = Bitmap.createBitmap(original, x, y, cote, cote)
                // The temporary file sits in the same folder as the target, so the rename stays
                // within one directory.
                val tmp = File(dossier, "yt-$id.jpg.tmp")
                tmp.outputStream().use { carre.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                tmp.renameTo(cible) // écriture atomique : le lecteur ne lit jamais un .tmp
                cible
            } catch (t: Throwable) {
                null
            } finally {
                source.delete()
            }
        }
    }

    /** Octets du .jpg carré — déjà en cache ou établi. */
    suspend fun octetsVignette(id: String): ByteArray? = recadrer(id)?.readBytes()
}
