package fr.talraria.acemymusic.lecture

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlaybackException
import fr.talraria.acemymusic.coeur.MaRadio
import fr.talraria.acemymusic.radios

/**
 * Relaie au service de lecture ce que le lecteur raconte : changement de morceau,
 * lecture, pause, état, erreur.
 */
class EcouteurLecteur(private val svc: LectureService) : Player.Listener {

    /**
     * Media3 calls this after the individual callbacks for the same batch of events.
     */
    override fun onEvents(player: Player, events: Player.Events) {
        // La liste ou le morceau en cours vient de changer.
        if (events.containsAny(Player.EVENT_TIMELINE_CHANGED, Player.EVENT_MEDIA_ITEM_TRANSITION)) {
            svc.suivant.maj()
            svc.file.surChangement()
        }
        // Le mode de répétition a changé : le bouton « Suivant » et les boutons
        // sont remis à jour.
        if (events.contains(Player.EVENT_REPEAT_MODE_CHANGED)) {
            svc.suivant.maj()
            svc.majBoutons()
        }
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        // Logged before the absorption check, so absorbed transitions still appear in the log.
        JournalEnchainements.transitionLecteur(reason)
        // Une transition absorbée par les déplacements ne compte pas comme un
        // changement de morceau.
        if (mediaItem != null && svc.deplaces.absorber(mediaItem)) return
        svc.repriseLongs.transition(mediaItem)
        svc.repriseLocale.transition(mediaItem)
        TracesSuivant.etape("changement de morceau")

        // ——— Ma Radio ———
        val id = mediaItem?.mediaId
        // A null mediaId (« Arrêter » empties the list) leaves the fade alone and ends the Ma Radio broadcast as
        // stopped.
        if (id != null) {
            if (MaRadio.estMaRadio(id)) {
                // Un morceau de Ma Radio vient de s'ouvrir : on note son écoute.
                MaRadio.morceauDe(id)?.let { svc.radios.locaux.noterEcoute(it) }
                svc.maRadio.transitionTraitee(mediaItem)
                svc.maRadioTransition(mediaItem)
                // A Ma Radio track neither interrupts the fade nor ends the broadcast.
                return
            }
            // On passe à un morceau hors Ma Radio : le fondu est coupé net et la
            // diffusion en cours est terminée.
            svc.fondu.interrompre()
            svc.suivantMaRadio.oublier()
            svc.maRadio.finirDiffusion(true)
        } else svc.maRadio.finirDiffusion(arret = true)
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        if (!playWhenReady) {
            JournalEnchainements.pause(reason)
            // Une pause coupe le fondu net.
            svc.fondu.interrompre()
        }
        // The timer is told about every change with its reason, not just pauses.
        svc.minuterie.surPause(reason)
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_READY) svc.deplaces.lu()

        JournalEnchainements.etatLecteur(playbackState)
        // Going idle stops the timer.
        if (playbackState == Player.STATE_IDLE) svc.minuterie.surArret()
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        EtatLecture.joue.value = isPlaying
        JournalEnchainements.joue(isPlaying)
        svc.repriseLongs.lecture(isPlaying)
        svc.repriseLocale.lecture(isPlaying)
    }

    override fun onPlayerError(error: PlaybackException) {
        JournalEnchainements.erreurLecture()

        // ——— Ma Radio ———
        val id = svc.player.currentMediaItem?.mediaId
        if (MaRadio.estMaRadio(id)) {
            // Erreur de rendu sur un morceau de Ma Radio : une seule relance par
            // morceau, jamais en boucle.
            val echecRendu = (error as? ExoPlaybackException)
                ?.type == ExoPlaybackException.TYPE_RENDERER
            // Only renderer errors are retried. repriseMaRadio holds the last id retried, so a
            // second error on the same track falls through to the message below.
            if (echecRendu && svc.repriseMaRadio != id) {
                svc.repriseMaRadio = id
                // On coupe le fondu, on remet vitesse et volume à 1 et on relance.
                svc.fondu.interrompre()
                // The retry therefore plays at normal speed and full volume.
                svc.player.setPlaybackSpeed(1f)
                svc.player.volume = 1f
                svc.player.prepare()
                svc.player.play()
                return
            }
        }

        // True means deplaces handled the error, and no message is shown.
        if (svc.deplaces.surErreur(error)) return
        // Uses the cause's message, or the error code name when there is none.
        EtatLecture.erreur.value =
            "Ce fichier ne peut pas être lu par l'application (${error.cause?.message ?: error.errorCodeName})."
    }
}
