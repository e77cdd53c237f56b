package fr.talraria.acemymusic.ui

import android.os.Bundle
import android.provider.MediaStore

import androidx.media3.common.MediaItem
import androidx.media3.common.Player

import fr.talraria.acemymusic.coeur.FileAttente
import fr.talraria.acemymusic.coeur.LectureChezMoi
import fr.talraria.acemymusic.lecture.EtatRepetition

/**
 * La file de lecture, sans l'interface : l'état à afficher, lu dans le
 * lecteur, et la requête qui recrée une diffusion.
 */
internal object FileLecture {

    /** Nombre maximal d'entrées affichées après le titre courant. */
    private const val MAX_AFFICHES = 200

    fun de(p: Player): EtatFile {
        val n = p.mediaItemCount
        val courante = p.currentMediaItemIndex
        // An empty player or a negative current index gives the empty state, before any item is
        // read.
        if (n == 0 || courante < 0) return EtatFile()
        val repetition = EtatRepetition.de(p.repeatMode)
        // Only titles after the current one, capped at 200, each keeping its player index: with
        // the current title at 5 of 300, indices 6 to 205 are listed.
        val ensuite = (courante + 1 until n).take(MAX_AFFICHES).map { entree(it, p.getMediaItemAt(it)) }
        val courantId = p.currentMediaItem?.mediaId
        val sens = LectureChezMoi.est(courantId)
        return EtatFile(
            ensuite,
            repetition,
            sens,
            FileAttente.finDeListe(sens, n - courante - 1, repetition),
        )
    }

    private fun entree(i: Int, item: MediaItem): EntreeFile {
        return EntreeFile(
            i,
            item.mediaId,
            item.mediaMetadata.title?.toString().orEmpty(),
            item.mediaMetadata.artist?.toString().orEmpty(),
            item.mediaMetadata.extras?.getBoolean("fr.talraria.acemymusic.EN_FILE") == true,
        )
    }

    /**
     * Requête de recherche pour [texte], qui reprend l'artiste, le titre et
     * l'album trouvés dans [extras] ; elle porte l'id de Ma musique, que
     * l'écran de lecture reconnaît en attendant la réponse.
     */
    fun requete(texte: String, extras: Bundle?): MediaItem =
        MediaItem.Builder()
            .setMediaId(LectureChezMoi.ID)
            .setRequestMetadata(
                MediaItem.RequestMetadata.Builder()
                    .setSearchQuery(texte)
                    .setExtras(
                        Bundle().apply {
                            for (cle in listOf(
                                MediaStore.EXTRA_MEDIA_ARTIST,
                                MediaStore.EXTRA_MEDIA_TITLE,
                                MediaStore.EXTRA_MEDIA_ALBUM,
                            )) {
                                // Each of the three keys is always put, as null when the incoming
                                // extras lack it or are null.
                                putString(cle, extras?.getString(cle))
                            }
                        },
                    )
                    .build(),
            )
            .build()
}
