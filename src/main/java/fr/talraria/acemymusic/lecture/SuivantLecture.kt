package fr.talraria.acemymusic.lecture

import androidx.media3.common.Player
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommands
import fr.talraria.acemymusic.coeur.MaRadio
import fr.talraria.acemymusic.coeur.SuivantPropose

class SuivantLecture(private val svc: LectureService) {
    @Volatile
    var propose = false
        private set

    fun demarrer() = maj()

    // les commandes suivant dépendent du média courant : on recalcule, et on ne pousse que si ça change
    fun maj() {
        val p = calculer()
        if (p == propose) return
        // propose must be set before the commands below are built, since they read it
        propose = p
        // the state is published even when no session exists yet
        EtatLecture.suivant.value = p
        // si la session existe déjà, on pousse les commandes aux contrôleurs connectés
        svc.session?.let { s ->
            val joueur = commandesJoueur()
            val session = commandesSession()
            s.connectedControllers.forEach { c -> s.setAvailableCommands(c, session, joueur) }
            svc.majBoutons()
        }
    }

    private fun calculer(): Boolean {
        val p = svc.player
        val item = p.currentMediaItem ?: return false
        // any media outside MaRadio never offers next
        if (!MaRadio.estMaRadio(item.mediaId)) return false
        // en boucle, suivant ramène au début
        if (p.repeatMode == Player.REPEAT_MODE_ALL && p.mediaItemCount > 1) return true
        // les morceaux à venir dans la file
        val aVenir = (p.currentMediaItemIndex + 1 until p.mediaItemCount).map { i ->
            MaRadio.morceauDe(p.getMediaItemAt(i).mediaId)
        }
        return SuivantPropose.file(MaRadio.morceauDe(item.mediaId), aVenir, svc.maRadio.enPreparation)
    }

    // le bouton suivant côté joueur est la disponibilité de suivant / média suivant
    fun commandesJoueur(): Player.Commands {
        val b = MediaSession.ConnectionResult.DEFAULT_PLAYER_COMMANDS.buildUpon()
        // both next commands are removed together, so no controller keeps one of them
        if (!propose) b.removeAll(Player.COMMAND_SEEK_TO_NEXT, Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
        // le mélange n'est pas proposé
        b.remove(Player.COMMAND_SET_SHUFFLE_MODE)
        return b.build()
    }

    fun commandesSession(): SessionCommands {
        val b = MediaSession.ConnectionResult.DEFAULT_SESSION_AND_LIBRARY_COMMANDS.buildUpon()
            .add(LectureService.AIMER).add(LectureService.PAS_POUR_HUMEUR)
        CommandesLecteur.TOUTES.forEach { b.add(it) }
        // SUIVANTE is offered only while next is proposed, matching the player commands
        if (propose) b.add(LectureService.SUIVANTE)
        return b.build()
    }
}
