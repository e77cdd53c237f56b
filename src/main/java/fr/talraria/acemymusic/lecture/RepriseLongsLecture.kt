package fr.talraria.acemymusic.lecture

import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit
import androidx.media3.common.MediaItem

import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.coeur.MaRadio
import fr.talraria.acemymusic.coeur.RepriseLongs

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Mémorise la position des morceaux longs écoutés sur l'appareil, et reprend le
 * morceau là où on s'était arrêté. Ne joue rien lui-même.
 */
internal class RepriseLongsLecture(private val svc: LectureService) {
    /** Prefs propres à la reprise des morceaux longs. */
    private val prefs: SharedPreferences = svc.getSharedPreferences("reprise-longs", Context.MODE_PRIVATE)
    /**
     * Id of the long file being followed, or null when the current media is not one.
     */
    private var courant: Long? = null
    private var suivi: Job? = null

    /** Identifiant local du fichier long d'un MediaItem, s'il y en a un. */
    private fun fichierLong(item: MediaItem?): Long? {
        val id = item?.mediaId ?: return null
        val fichier = MaRadio.morceauDe(id)
            ?.takeIf { runCatching { svc.getRadios().typesFichiers.estLong(it) }.getOrDefault(false) }
            ?: return null
        return fichier
    }

    /** Position gardée pour ce fichier, en ms. */
    fun gardee(id: Long): Long? =
        prefs.getLong("p$id", -1L).takeIf { it >= 0 }

    /** Nouveau média : on s'y place là où on l'avait laissé. */
    fun transition(item: MediaItem?) {
        // This runs while courant still holds the previous id. It only writes if the player's item
        // is still that file.
        noter()
        courant = fichierLong(item)
        courant?.let { id ->
            val duree = svc.getRadios().locaux.fiche(id)?.dureeMs ?: 0L
            RepriseLongs.reprendreA(gardee(id), duree)?.let { svc.player.seekTo(it) }
        }
    }

    /** Suit la lecture : note la position tout de suite, puis toutes les 10 s tant
     *  que ça joue. */
    fun lecture(joue: Boolean) {
        // Playback can be reported before any transition, so courant is filled from the player.
        if (courant == null) courant = fichierLong(svc.player.currentMediaItem)
        suivi?.cancel()
        noter()
        if (joue && courant != null) {
            suivi = svc.scope.launch {
                while (isActive) {
                    delay(10_000)
                    noter()
                }
            }
        }
    }

    /** Conserve la position courante si elle est à garder, sinon l'oublie. */
    fun noter() {
        val id = courant ?: return
        // On ne note que si le média courant est toujours ce fichier.
        if (MaRadio.morceauDe(svc.player.currentMediaItem?.mediaId.orEmpty()) != id) return
        // A non-positive player duration is treated as unknown, falling back to the fiche, then 0.
        val duree = svc.player.duration.takeIf { it > 0 }
            ?: svc.getRadios().locaux.fiche(id)?.dureeMs ?: 0L
        val gardee = RepriseLongs.aGarder(svc.player.currentPosition, duree)
        prefs.edit {
            // A null from aGarder erases the key, so a stale position is never resumed.
            if (gardee == null) remove("p$id") else putLong("p$id", gardee)
        }
    }
}
