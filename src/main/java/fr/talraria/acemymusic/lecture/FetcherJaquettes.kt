package fr.talraria.acemymusic.lecture

import android.net.Uri
import coil.ImageLoader
import coil.decode.DataSource
import coil.decode.ImageSource
import coil.fetch.FetchResult
import coil.fetch.Fetcher
import coil.fetch.SourceResult
import coil.request.Options
import fr.talraria.acemymusic.coeur.TypeJaquette
import fr.talraria.acemymusic.donnees.CacheJaquettes
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.Path.Companion.toOkioPath

/**
 * Fournit à Coil les images obtenues par [CacheJaquettes] : le fichier en cache est lu depuis
 * le disque.
 */
class FetcherJaquettes(
    private val url: String,
    private val type: TypeJaquette,
    private val cache: CacheJaquettes,
) : Fetcher {

    override suspend fun fetch(): FetchResult {
        // The cache is read on the IO dispatcher, since it touches the disk; a null result becomes
        // an IOException so that Coil reports an error.
        val fichier = withContext(Dispatchers.IO) { cache.obtenir(url, type) }
            ?: throw IOException("image indisponible")
        return SourceResult(
            source = ImageSource(fichier.toOkioPath()),
            mimeType = if (fichier.name.endsWith(".png")) "image/png" else "image/jpeg",
            dataSource = DataSource.DISK,
        )
    }

    class Fabrique(
        private val cache: () -> CacheJaquettes,
        private val estLogo: (String) -> Boolean,
    ) : Fetcher.Factory<Uri> {
        override fun create(data: Uri, options: Options, imageLoader: ImageLoader): Fetcher? {
            val url = data.toString()
            // Seules les URL https/http et les jaquettes d'album du MediaStore passent par ici ;
            // le reste est laissé à Coil tel quel.
            if (data.scheme != "https" && data.scheme != "http" &&
                !url.startsWith("content://media/external/audio/albumart/")
            ) {
                // Returning null lets Coil try its other fetchers.
                return null
            }
            // Any URL the estLogo test accepts is fetched as a logo, and everything else as a
            // cover.
            return FetcherJaquettes(
                url, if (estLogo(url)) TypeJaquette.LOGO else TypeJaquette.POCHETTE, cache(),
            )
        }
    }
}
