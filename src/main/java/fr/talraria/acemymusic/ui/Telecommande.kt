package fr.talraria.acemymusic.ui

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Bundle

import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionToken

import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors

import fr.talraria.acemymusic.coeur.MaRadio
import fr.talraria.acemymusic.coeur.SourceLecture
import fr.talraria.acemymusic.lecture.LecteurExtrait
import fr.talraria.acemymusic.lecture.LectureService

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Télécommande de lecture : pilote le [LectureService] via un [MediaController].
 */
class Telecommande(private val context: Context) {
    companion object {
        /** Dernière télécommande à avoir appelé [connecter]. */
        @Volatile
        var courante: Telecommande? = null
            private set
    }

    private var future: ListenableFuture<MediaController>? = null
    private var controleur: MediaController? = null
    private val _etat = MutableStateFlow(EtatTelecommande())
    val etat = _etat.asStateFlow()
    private val _file = MutableStateFlow(EtatFile())
    val file = _file.asStateFlow()

    /**
     * Source demandée avant que le contrôleur ne soit connecté : jouée dès que
     * la connexion est prête.
     */
    @Volatile
    private var enAttente: SourceLecture? = null
    @Volatile
    private var rechercheEnAttente: Pair<String, Bundle?>? = null

    private val ecouteur = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) = maj(player)
    }

    /** Le [MediaController] connecté, ou null tant qu'il ne l'est pas. */
    internal val lecteur: MediaController?
        get() = controleur

    fun connecter() {
        // Becomes courante on every call, even when a connection is already pending or made.
        courante = this
        // A future whose connection failed still blocks new attempts until liberer clears it.
        if (future != null) return
        val nouveau = MediaController.Builder(
            context,
            SessionToken(context, ComponentName(context, LectureService::class.java)),
        ).buildAsync()
        future = nouveau
        // directExecutor runs this callback on whichever thread completes the future.
        nouveau.addListener({
            // A failed connection leaves controleur null, and pending requests stay queued.
            controleur = runCatching { nouveau.get() }.getOrNull()?.also {
                it.addListener(ecouteur)
                maj(it)
            }
            // A pending source plays before a pending search, so when both wait the search
            // replaces it.
            controleur?.also { courant -> enAttente?.also { enAttente = null; ecouter(it) } }
            controleur?.also { courant ->
                rechercheEnAttente?.also { rechercheEnAttente = null; jouerRecherche(it.first, it.second) }
            }
        }, MoreExecutors.directExecutor())
    }

    fun liberer() {
        controleur?.removeListener(ecouteur)
        // releaseFuture releases the connected controller, or cancels a connection still in
        // progress.
        future?.let { MediaController.releaseFuture(it) }
        future = null
        controleur = null
    }

    /**
     * Envoie une commande personnalisée au lecteur ; renvoie false si le
     * contrôleur n'est pas connecté.
     */
    internal fun envoyer(c: SessionCommand, args: Bundle): Boolean {
        // Unlike ecouter, nothing is queued while disconnected.
        val lanceur = controleur ?: return false
        lanceur.sendCustomCommand(c, args)
        return true
    }

    /** Aligne l'état exposé sur l'état réel du lecteur. */
    private fun maj(p: Player) {
        val courant = MaRadio.normaliser(p.currentMediaItem?.mediaId)
        // Un lecteur à l'arrêt sans lecture demandée n'affiche aucune source.
        val affiche = courant.takeIf { p.playbackState != Player.STATE_IDLE || p.playWhenReady }
        // Buffering is only reported while playback is requested.
        _etat.value = EtatTelecommande(affiche, p.playWhenReady, p.playWhenReady && p.playbackState == Player.STATE_BUFFERING)
        _file.value = FileLecture.de(p)
    }

    fun ecouter(s: SourceLecture, relancer: Boolean = false) {
        LecteurExtrait.arreter()
        val p = controleur
        val enCours = p?.playbackState == Player.STATE_READY || p?.playbackState == Player.STATE_BUFFERING
        // Only the latest source asked for before the connection is kept.
        if (p == null) { enAttente = s; connecter(); return }
        // `relancer` force le rechargement de la source même si elle est déjà
        // chargée et en cours.
        if (!relancer && MaRadio.normaliser(p.currentMediaItem?.mediaId) == s.id && enCours) { p.play(); return }
        p.setMediaItem(
            MediaItem.Builder().setMediaId(s.id)
                .setMediaMetadata(
                    MediaMetadata.Builder()
                        .setTitle(s.nom).setArtworkUri(s.logo?.let(Uri::parse)).build(),
                ).build(),
        )
        // prepare takes the player out of idle so the new item can start.
        p.prepare(); p.play()
    }

    /** Lance la lecture du résultat d'une recherche texte. */
    fun jouerRecherche(texte: String, extras: Bundle?) {
        val p = controleur ?: run { rechercheEnAttente = texte to extras; connecter(); return }
        LecteurExtrait.arreter()
        p.setMediaItem(FileLecture.requete(texte, extras))
        p.prepare(); p.play()
    }

    fun basculer(s: SourceLecture) {
        val p = controleur
        // Un extrait en cours : on passe à la source au lieu de mettre en pause.
        if (LecteurExtrait.enCours.value != null) { ecouter(s); return }
        // Pauses only when this source is current and playing; anything else starts or restarts
        // it.
        if (p != null
            && MaRadio.normaliser(p.currentMediaItem?.mediaId) == s.id
            && p.playWhenReady
        ) {
            p.pause()
        } else {
            ecouter(s)
        }
    }

    fun suivant() {
        LecteurExtrait.arreter()
        val p = controleur ?: return
        // Skipping applies only to MaRadio items; other sources ignore it.
        if (MaRadio.estMaRadio(p.currentMediaItem?.mediaId)) p.seekToNextMediaItem()
    }

    fun pause() { controleur?.pause() }

    /** Position et durée du morceau courant ; la durée vaut 0 tant qu'elle n'est pas connue. */
    fun position(): Pair<Long, Long>? =
        controleur?.let { it.currentPosition to it.duration.coerceAtLeast(0) }

    /**
     * Negative positions are clamped to the start.
     */
    fun allerA(ms: Long) { controleur?.seekTo(ms.coerceAtLeast(0)) }

    fun arreter() {
        controleur?.run { stop(); clearMediaItems() }
    }
}
