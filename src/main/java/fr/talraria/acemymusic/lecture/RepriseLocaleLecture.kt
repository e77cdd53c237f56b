package fr.talraria.acemymusic.lecture

import androidx.media3.common.MediaItem

import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.coeur.LectureChezMoi
import fr.talraria.acemymusic.coeur.MaRadio

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Note les positions des morceaux locaux d'une radio virtuelle, et reprend là où
 * l'utilisateur s'était arrêté. Ne joue rien lui-même : il suit la lecture, les
 * transitions et le remplacement du média courant.
 */
internal class RepriseLocaleLecture(private val svc: LectureService) {
    private var suivi: Job? = null

    /** Radio virtuelle et morceau local du média courant, s'il y en a un. */
    private fun courant(item: MediaItem? = svc.player.currentMediaItem): Pair<String, Long>? {
        val id = item?.mediaId ?: return null
        // Only ids that normalise to a radio accepted by LectureChezMoi.est count, so nothing is
        // stored for other media.
        val radio = MaRadio.normaliser(id)?.takeIf { LectureChezMoi.est(it) } ?: return null
        val indice = MaRadio.morceauDe(id) ?: return null
        return radio to indice
    }

    /** Nouveau morceau : on s'y place là où il avait été laissé. */
    fun transition(item: MediaItem?) {
        val (radio, morceau) = courant(item) ?: return
        val store = svc.getRadios().repriseLocale
        store.morceau(radio, morceau)
        // The track is recorded before asking for a jump, and the player seeks only when the store
        // returns a position.
        store.sautPour(morceau)?.let { svc.player.seekTo(it) }
    }

    /** Le média courant devient celui-ci — pas un seek. */
    fun remplacer(avant: MediaItem, apres: MediaItem) {
        val (radio, morceau) = courant(avant) ?: return
        val apresIndice = MaRadio.morceauDe(apres.mediaId) ?: return
        // The store is keyed by the old item's radio and track. If the new id has no track index,
        // nothing moves.
        svc.getRadios().repriseLocale.remplacer(radio, morceau, apresIndice)
    }

    /** Suit la lecture : note la position tout de suite, puis toutes les 10 s tant
     *  que ça joue. */
    fun lecture(joue: Boolean) {
        // Cancelling first keeps a single loop running. Noting also happens on pause, so the last
        // position is kept.
        suivi?.cancel()
        noter()
        if (joue && courant() != null) {
            suivi = svc.scope.launch {
                while (isActive) {
                    delay(10_000)
                    noter()
                }
            }
        }
    }

    /** Conserve la position courante, si le média courant est un morceau local. */
    fun noter() {
        val (radio, morceau) = courant() ?: return
        svc.getRadios().repriseLocale.position(radio, morceau, svc.player.currentPosition)
    }
}
