/*
 * Hosts a media3 session around one ExoPlayer. onCreate builds the player, a LecteurListes over it
 * and a CommandeListes callback. That callback's decider runs ProposerListe.decider and posts each
 * accepted list to the main thread for playback. A list can also arrive in the start intent.
 * onDestroy cancels the shared coroutine scope, stops the reader, then releases the player and the
 * session.
 */
package fr.talraria.acemymusic.protocole

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

import fr.talraria.acemymusic.RadiosApp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * Service de lecture des listes MyMusic : un lecteur ExoPlayer exposé par
 * une [MediaSession], dont les commandes passent par [CommandeListes].
 */
@OptIn(UnstableApi::class)
class ServiceLectureListes : MediaSessionService() {
    /**
     * Shared with CommandeListes and cancelled in onDestroy; the SupervisorJob keeps one failing
     * child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var session: MediaSession? = null
    private var lecteurListes: LecteurListes? = null

    override fun onCreate() {
        super.onCreate()
        val player =
            ExoPlayer
                .Builder(this)
                .setAudioAttributes(
                    AudioAttributes
                        .Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                        .build(),
                    /* handleAudioFocus = */ false,
                ).setHandleAudioBecomingNoisy(true)
                .build()
        val lecteur = LecteurListes(this, player)
        lecteurListes = lecteur

        // Posting through this handler runs lecteur.jouer on the main thread, where the player was
        // built and must be accessed, whatever thread ProposerListe calls back on.
        val principal = Handler(Looper.getMainLooper())
        val commande =
            CommandeListes(
                contexte = this,
                scope = scope,
                decider = { xspf ->
                    val app = application as RadiosApp
                    ProposerListe.decider(app, xspf) { a_jouer ->
                        principal.post { lecteur.jouer(a_jouer) }
                    }
                },
                journal = { Log.i("AttenteMyMusic", it) },
            )

        session =
            MediaSession
                .Builder(this, player)
                .setId("mymusic-listes")
                .setCallback(commande)
                .build()

        // Android's refusal of a foreground start is only logged here; nothing else reacts to it.
        setListener(
            object : MediaSessionService.Listener {
                override fun onForegroundServiceStartNotAllowedException() {
                    Log.i(
                        "AttenteMyMusic",
                        "premier plan refusé par Android : lecture dans le processus lié à l'appli appelante",
                    )
                }
            },
        )
    }

    /**
     * Every controller gets the same session, which is null before onCreate and after onDestroy.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    /**
     * Joue la liste transmise dans l'intent de démarrage, s'il en porte une.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // When the intent carries no list, nothing is played, but the super call still lets
        // MediaSessionService handle the intent.
        intent?.let { ListeAJouer.depuis(it) }?.let { a_jouer ->
            lecteurListes?.jouer(a_jouer)
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Arrête le service quand la tâche est retirée, sauf si la lecture
     * est en cours.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        // A null session or player also fails the check against true, so the service stops
        // whenever nothing is set to play.
        if (session?.player?.playWhenReady != true) stopSelf()
    }

    override fun onDestroy() {
        scope.cancel()
        lecteurListes?.arreter()
        // The player is released before the session that wraps it.
        session?.run {
            player.release()
            release()
        }
        // Cleared so that onGetSession no longer hands out a released session.
        session = null
        super.onDestroy()
    }
}
