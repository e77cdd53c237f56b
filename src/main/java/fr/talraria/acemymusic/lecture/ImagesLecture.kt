package fr.talraria.acemymusic.lecture

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.SystemClock

import androidx.media3.common.util.BitmapLoader

import coil.imageLoader
import coil.request.ImageRequest
import coil.request.SuccessResult

import com.google.common.util.concurrent.ListenableFuture

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.guava.future

/**
 * Chargement des jaquettes via le singleton Coil.
 */
internal object ImagesLecture {
    /** Taille demandée à Coil pour les images, en pixels. */
    const val TAILLE = 720

    private fun requete(c: Context, donnees: Any) = ImageRequest.Builder(c)
        .data(donnees)
        .size(TAILLE)
        // Bitmap logiciel plutôt que HARDWARE.
        .allowHardware(false)
        .build()

    /** Télécharge et décode sans l'attacher à une vue. */
    suspend fun precharger(c: Context, url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        // Coil reports failures as a result rather than throwing, so false covers network and
        // decode errors alike.
        return c.imageLoader.execute(requete(c, url)) is SuccessResult
    }

    /**
     * Pont Coil → [BitmapLoader] de Media3.
     */
    class ChargeurBitmaps(
        private val c: Context,
        private val scope: CoroutineScope,
        /** (URL, durée en ms, origine). L'origine est le nom de la DataSource rapportée par Coil. */
        private val suivi: (url: String, ms: Long, origine: String) -> Unit = { _, _, _ -> },
    ) : BitmapLoader {
        override fun supportsMimeType(mimeType: String): Boolean = mimeType.startsWith("image/")

        override fun decodeBitmap(data: ByteArray): ListenableFuture<Bitmap> =
            scope.future(Dispatchers.Default) {
                // decodeByteArray returns null for data it cannot decode, which fails the future
                // instead of yielding a null bitmap.
                BitmapFactory.decodeByteArray(data, 0, data.size)
                    ?: throw IllegalArgumentException("image illisible")
            }

        override fun loadBitmap(uri: Uri): ListenableFuture<Bitmap> =
            scope.future(Dispatchers.Default) {
                val debut = SystemClock.elapsedRealtime()
                val r = c.imageLoader.execute(requete(c, uri))
                // Only a BitmapDrawable success yields a bitmap; an error result or any other
                // drawable fails the future with IllegalStateException.
                val bitmap = (r as? SuccessResult)?.drawable?.let { it as? BitmapDrawable }?.bitmap
                    ?: throw IllegalStateException("image indisponible")
                // Reached only on success, so this cast cannot fail; the timing covers the whole
                // Coil call, memory-cache hits included.
                suivi(uri.toString(), SystemClock.elapsedRealtime() - debut,
                    (r as SuccessResult).dataSource.name)
                bitmap
            }
    }
}
