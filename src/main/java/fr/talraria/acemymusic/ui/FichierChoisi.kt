package fr.talraria.acemymusic.ui

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore

/**
 * Métadonnées d'un fichier local choisi via le sélecteur de fichiers : nom
 * d'affichage, tags de lecture (artiste/titre/album/année) et durée.
 */
data class FichierChoisi(
    /** Nom affiché du fichier (colonne DISPLAY_NAME, sinon dernier segment de l'URI). */
    val nom: String,
    /** Tags de lecture concaténés (artiste/titre/album/année), vide si illisibles. */
    val tags: String,
    /** Durée en ms, 0 si inconnue. */
    val dureeMs: Long,
) {
    /**
     * Setting the top two bits keeps id negative; the mask keeps the hash in the low 32 bits, so
     * hashCode -1 gives 0xC000_0000_FFFF_FFFF.
     */
    companion object {
        /** Id négatif stable, dérivé de l'URI. */
        fun id(uri: String): Long = 0xC000_0000_0000_0000UL.toLong() + (uri.hashCode().toLong() and 0xFFFF_FFFFL)

        fun lire(c: Context, uri: String): FichierChoisi {
            val u = Uri.parse(uri)
            // A failed or empty DISPLAY_NAME query falls back to the last URI segment, then to "".
            val nom = runCatching {
                c.contentResolver.query(u, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)
                    ?.use { cur -> if (cur.moveToFirst()) cur.getString(0) else null }
            }.getOrNull() ?: u.lastPathSegment ?: ""

            val mmr = MediaMetadataRetriever()
            // If setDataSource throws, the name is kept with empty tags and zero duration.
            return try {
                mmr.setDataSource(c, u)
                val tags = listOf(
                    lireMetadata(mmr, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    lireMetadata(mmr, MediaMetadataRetriever.METADATA_KEY_TITLE),
                    lireMetadata(mmr, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    lireMetadata(mmr, MediaMetadataRetriever.METADATA_KEY_YEAR),
                ).filter { it.isNotBlank() }.joinToString(" · ")
                // A missing or non-numeric duration becomes 0.
                val duree = lireMetadata(mmr, MediaMetadataRetriever.METADATA_KEY_DURATION).toLongOrNull() ?: 0L
                FichierChoisi(nom, tags, duree)
            } catch (e: Exception) {
                FichierChoisi(nom, "", 0L)
            } finally {
                // Release runs on every path, and its own failure cannot replace the result.
                runCatching { mmr.release() }
            }
        }

        private fun lireMetadata(mmr: MediaMetadataRetriever, key: Int): String =
            runCatching { mmr.extractMetadata(key) }.getOrNull()?.trim().orEmpty()
    }
}
