package fr.talraria.acemymusic.coeur

import java.io.IOException
import java.io.InputStream
import java.security.DigestInputStream
import java.security.MessageDigest

/**
 * Clé d’**index local** des fichiers audio : `a:<empreinte>` tirée du flux audio
 * ([EcritureTags.empreinteAudio]) pour les formats pris en charge, sinon repli **fichier**
 * `f:<SHA-256 du fichier>`.
 */
object CleAudio {

    const val AUDIO = "a:"
    const val FICHIER = "f:"

    /**
     * Format pris en charge (mp3, flac, ogg, opus, m4a), tiré de l’extension du *nom* de fichier,
     * ou `null` sinon.
     */
    fun format(nom: String): String? =
        EcritureTags.format(nom.substringAfterLast('.', ""))
            ?.takeIf { it in setOf("mp3", "flac", "ogg", "opus", "m4a") }

    /** Clé audio ou, à défaut, clé fichier, depuis les octets d’une copie. */
    fun cle(format: String?, octets: ByteArray): String =
        cleEtSha(format) { octets.inputStream() }.first

    /**
     * Clé **et** SHA-256 du fichier, hachés en **un seul passage** : le flux lu pour l’empreinte
     * audio alimente aussi le SHA-256, puis il est lu jusqu’au bout.
     *
     * Une [IOException] pendant l’empreinte audio est propagée ; tout autre échec, ou une empreinte
     * nulle, replie sur la clé fichier `f:`.
     */
    fun cleEtSha(format: String?, ouvrir: () -> InputStream): Pair<String, String> {
        if (format != null) {
            val md = FluxAudio.sha256()
            val resultat = runCatching {
                ouvrir().use { flux ->
                    val lu = Lu(flux, md)
                    val empreinte = EcritureTags.empreinteAudio(format, lu)
                    // Without reading the rest, the SHA-256 would cover only the bytes the
                    // fingerprint consumed.
                    FluxAudio.copier(lu, null) // lit la fin du flux pour compléter le SHA-256
                    empreinte
                }
            }
            resultat.getOrNull()?.let { sha -> return ("$AUDIO$sha") to FluxAudio.hex(md) }
            (resultat.exceptionOrNull() as? IOException)?.let { throw it } // I/O → remontée à l’appelant
        }
        // A null fingerprint or a non-I/O failure calls ouvrir again, so it must return a fresh
        // stream from the start on each call.
        val sha = ouvrir().use { FluxAudio.empreinte(it) }
        return ("$FICHIER$sha") to sha
    }

    /** `skip()` lit les octets au lieu de les sauter, pour qu’ils entrent dans le hash. */
    private class Lu(e: InputStream, md: MessageDigest) : DigestInputStream(e, md) {
        private val tampon = ByteArray(128 * 1024)
        override fun skip(n: Long): Long {
            if (n <= 0) return 0L
            // Reads at most 128 KiB per call and may return less than n, as InputStream.skip
            // allows. At end of stream it returns 0.
            return read(tampon, 0, minOf(n, tampon.size.toLong()).toInt()).takeIf { it >= 0 }?.toLong() ?: 0L
        }
    }
}
