/*
 * Reads at most the first 65,536 bytes of a content URI and hands them to AnneeEtiquette.lire; a
 * separate check tells MP3 files by MIME type or file name.
 */
package fr.talraria.acemymusic.donnees

import android.content.Context
import android.net.Uri
import fr.talraria.acemymusic.coeur.AnneeEtiquette

/** Année lue dans les étiquettes du fichier, sur ses 64 premiers Kio. */
object AnneeFichier {
    /**
     * Any thrown error, or a null stream, gives null instead of a year.
     */
    fun lire(contexte: Context, uri: Uri): Int? = runCatching {
        contexte.contentResolver.openInputStream(uri)?.use { flux ->
            val tampon = ByteArray(65_536)
            var n = 0
            // Read can return fewer bytes than asked, so it loops until the buffer fills or the
            // stream ends.
            while (n < tampon.size) {
                val l = flux.read(tampon, n, tampon.size - n)
                if (l < 0) break
                n += l
            }
            // A 40,000-byte file passes a 40,000-byte copy, without zero padding.
            AnneeEtiquette.lire(if (n == tampon.size) tampon else tampon.copyOf(n))
        }
    }.getOrNull()

    fun mp3(nom: String, mime: String?): Boolean =
        mime == "audio/mpeg" || nom.endsWith(".mp3", ignoreCase = true)
}
