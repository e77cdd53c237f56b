package fr.talraria.acemymusic.lecture

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import fr.talraria.acemymusic.coeur.Precedent

/**
 * Target preload duration in microseconds: 5,000,000 µs means about 5 s of the next item is
 * buffered ahead.
 */
private const val PRECHARGE_SUIVANT_US = 5_000_000L

/**
 * Fabrication du lecteur (ExoPlayer) et de sa vue « prev/next » redirigée vers la logique du
 * service. Les dépendances vers le service (suivantMaRadio, fondu, normalisation, player) sont
 * résolues à l'appel.
 */
class LecteursAudio(private val svc: LectureService) {

    /**
     * Built once per LecteursAudio and shared by every player it creates.
     */
    private val attributs = AudioAttributes.Builder()
        .setUsage(C.USAGE_MEDIA)
        .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
        .build()

    /** Lecteur audio : attributs musique, gestion automatique du focus audio. */
    fun nouveauLecteur(): ExoPlayer {
        // Normalisation de volume, appliquée par les rendus.
        val normalisation = svc.normalisation.nouveau()
        // The renderers and attacher get the same normalisation instance, so both act on one
        // object per player.
        return ExoPlayer.Builder(svc, RendusSonie(svc, normalisation))
            // Décodage toujours manuel : pas d'audio offload, pour que la normalisation s'applique.
            .setTrackSelector(
                DefaultTrackSelector(svc).apply {
                    parameters = buildUponParameters()
                        .setAudioOffloadPreferences(
                            TrackSelectionParameters.AudioOffloadPreferences.Builder()
                                .setAudioOffloadMode(TrackSelectionParameters.AudioOffloadPreferences.AUDIO_OFFLOAD_MODE_DISABLED)
                                .build(),
                        )
                        .build()
                },
            )
            .setAudioAttributes(attributs, /* handleAudioFocus = */ true)
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_LOCAL)
            .build()
            // Précharge du morceau suivant.
            .apply { preloadConfiguration = ExoPlayer.PreloadConfiguration(PRECHARGE_SUIVANT_US) }
            .also { svc.normalisation.attacher(it, normalisation) }
    }

    /** Lecteur vu par la session : « suivant » passe d'abord par suivantMaRadio, « précédent »
     *  suit la règle de Precedent (retour au début ou morceau précédent). */
    fun enveloppe(p: ExoPlayer): ForwardingPlayer = object : ForwardingPlayer(p) {
        override fun seekToNextMediaItem() {
            // The player's own skip runs only when appui reports that it did not take the press.
            if (!svc.suivantMaRadio.appui("lecteur")) {
                super.seekToNextMediaItem()
            }
        }
        // Same rule as seekToNextMediaItem, so both "next" entry points behave alike.
        override fun seekToNext() {
            if (!svc.suivantMaRadio.appui("lecteur")) {
                super.seekToNext()
            }
        }
        // The fade is notified before the seek, while the current item is still the one playing.
        override fun seekToPrevious() {
            // Règle partagée : retour au début du morceau, ou morceau précédent.
            if (Precedent.decider(currentPosition, hasPreviousMediaItem()) ==
                Precedent.Action.RETOUR_DEBUT
            ) {
                svc.fondu.interrompre()
                // Goes through this wrapper, which forwards it to p.
                seekTo(0L)
            } else {
                svc.fondu.avantSaut()
                super.seekToPreviousMediaItem()
            }
        }
    }

    /** Joue un item immédiatement. */
    fun jouerItem(item: MediaItem) {
        // Replaces the whole playlist with this single item. prepare is needed before play when
        // the player is idle.
        svc.player.setMediaItem(item)
        svc.player.prepare()
        svc.player.play()
    }
}
