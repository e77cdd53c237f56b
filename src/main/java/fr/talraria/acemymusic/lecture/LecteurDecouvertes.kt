/*
 * Plays a list of discovered tracks in an ExoPlayer of its own and publishes the current index,
 * the playing flag and the last error as a StateFlow. jouer replaces the whole playlist and starts
 * it, basculer and suivant act on that playlist, and liberer must come last since it releases the
 * player. Only the listener writes the state: onEvents rebuilds it after each batch of events, and
 * onPlayerError records the error and moves on to the next track.
 */
package fr.talraria.acemymusic.lecture

import android.content.Context
import android.net.Uri
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import fr.talraria.acemymusic.coeur.decouvertes.TitreDecouvert
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Lecteur dédié au flux de découvertes.
 */
class LecteurDecouvertes(
    contexte: Context,
) {
    data class Etat(
        val index: Int = -1,
        val joue: Boolean = false,
        val erreur: String? = null,
    )

    private val _etat = MutableStateFlow(Etat())
    val etat: StateFlow<Etat> = _etat.asStateFlow()
    /**
     * Passing true lets the player take audio focus itself, and the noisy flag pauses playback
     * when the audio output is unplugged.
     */
    private val lecteur: ExoPlayer = ExoPlayer.Builder(contexte)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .build(),
            true,
        )
        .setHandleAudioBecomingNoisy(true)
        .build()
        .apply {
            addListener(object : Player.Listener {
                override fun onEvents(player: Player, events: Player.Events) {
                    // The state is rebuilt on every batch of events, so erreur goes back to null
                    // at the next batch after the one that carries the error. index stays -1 while
                    // the playlist is empty.
                    _etat.value = Etat(
                        index = if (player.mediaItemCount > 0) player.currentMediaItemIndex else -1,
                        joue = player.isPlaying,
                        erreur = if (events.contains(Player.EVENT_PLAYER_ERROR)) _etat.value.erreur else null,
                    )
                }

                override fun onPlayerError(error: PlaybackException) {
                    // copy keeps index and joue; onEvents carries this message over only for the
                    // batch flagged EVENT_PLAYER_ERROR.
                    _etat.value = _etat.value.copy(
                        erreur = "Lecture impossible : ${error.errorCodeName}",
                    )
                    // Un titre illisible ne bloque pas la suite : on passe au suivant.
                    if (hasNextMediaItem()) {
                        seekToNextMediaItem()
                        // After an error the player is idle, so it must be prepared again before
                        // the next track can play.
                        prepare()
                        play()
                    }
                }
            })
        }

    fun jouer(titres: List<TitreDecouvert>, depuis: Int = 0) {
        lecteur.setMediaItems(
            titres.map { it.toMediaItem() },
            depuis.coerceIn(0, (titres.size - 1).coerceAtLeast(0)),
            0L,
        )
        lecteur.prepare()
        lecteur.play()
    }

    fun basculer() {
        when {
            lecteur.isPlaying -> lecteur.pause()
            // With an empty playlist and nothing playing, the toggle does nothing.
            lecteur.mediaItemCount > 0 -> lecteur.play()
        }
    }

    fun suivant() {
        // On the last track nothing happens, and the play or pause state is left as it is.
        if (lecteur.hasNextMediaItem()) lecteur.seekToNextMediaItem()
    }

    fun liberer() {
        lecteur.release()
    }

    private fun TitreDecouvert.toMediaItem(): MediaItem =
        MediaItem.Builder()
            .setMediaId("decouvertes:dogmazic:$id")
            .setUri(url)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(titre)
                    .setArtist(artiste)
                    .setAlbumTitle(album)
                    .setArtworkUri(image?.let(Uri::parse))
                    .build(),
            )
            .build()
}
