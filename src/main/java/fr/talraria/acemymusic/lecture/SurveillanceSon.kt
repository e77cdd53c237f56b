package fr.talraria.acemymusic.lecture

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import androidx.core.content.ContextCompat
import androidx.media3.common.Player

import fr.talraria.acemymusic.coeur.PauseSansSon

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Surveille ce qui doit mettre la lecture en pause sans que l'utilisateur l'ait
 * demandé : sortie Bluetooth perdue, volume ramené à zéro, son coupé. Le verdict
 * est rendu par [PauseSansSon] ; cette classe applique ses ordres.
 */
internal class SurveillanceSon(private val svc: LectureService) {
    private val regle = PauseSansSon()

    private val audio: AudioManager by lazy { svc.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    private var attente: Job? = null
    /** Vrai pendant qu'on déclenche nous-mêmes la pause/lecture. Sans ce
     *  signal, chaque pause automatique serait prise pour une pause voulue
     *  par l'utilisateur. */
    private var parNous = false

    /** Notre propre changement de lecture ne compte pas comme un choix de l'utilisateur. */
    private val ecouteur = object : Player.Listener {
        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            // agir sets parNous only around the call, so this relies on the listener firing before
            // play() or pause() returns.
            if (parNous) return
            // Un changement venu d'ailleurs annule la pause automatique en attente.
            attente?.cancel()
            // Other reasons, such as focus loss, cancel the pending pause but are not reported as
            // a user choice.
            if (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST) {
                regle.utilisateur()
            }
        }
    }

    /** Détecte la perte d'une sortie audio Bluetooth. */
    private val sorties = object : AudioDeviceCallback() {
        override fun onAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>) {
            for (appareil in removed) {
                if (appareil.isSink && bluetooth(appareil.type)) {
                    appliquer(regle.bluetoothPerdu(svc.player.isPlaying))
                    // There is only one action per removal batch, even if several Bluetooth sinks
                    // go at once.
                    return
                }
            }
        }
    }

    private val volume = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) =
            appliquer(
                regle.volume(
                    niveau = niveau(),
                    coupe = coupe(),
                    enLecture = svc.player.isPlaying,
                    maintenant = maintenant(),
                ),
            )
    }

    private fun niveau(): Int = audio.getStreamVolume(AudioManager.STREAM_MUSIC)

    private fun coupe(): Boolean = audio.isStreamMute(AudioManager.STREAM_MUSIC)

    fun demarrer() {
        svc.player.addListener(ecouteur)
        // The main looper, like the receiver, puts both callbacks on the thread that reads and
        // writes parNous.
        audio.registerAudioDeviceCallback(sorties, Handler(Looper.getMainLooper()))
        ContextCompat.registerReceiver(
            svc, volume, IntentFilter(VOLUME_CHANGE),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
    }

    fun arreter() {
        attente?.cancel()
        svc.player.removeListener(ecouteur)
        // runCatching lets arreter run twice or without demarrer, since unregisterReceiver throws
        // when the receiver is not registered.
        runCatching { audio.unregisterAudioDeviceCallback(sorties) }
        runCatching { svc.unregisterReceiver(volume) }
    }

    private fun appliquer(action: PauseSansSon.Action) {
        when (action) {
            PauseSansSon.Action.Rien -> Unit
            PauseSansSon.Action.Reprendre -> agir { svc.player.play() }
            is PauseSansSon.Action.Pause -> {
                // Un glissement continu de curseur ne doit pas faire une pause
                // à chaque cran : seul le geste qui se tient est retenu.
                attente?.cancel()
                attente = svc.scope.launch {
                    delay(action.dansMs)
                    // The wait lets a slider drag settle. For a volume-zero pause the level is
                    // read again afterwards, and if the sound is back up and not muted nothing
                    // happens. The reason text is matched exactly, here and below.
                    if (action.raison == "Volume \u00e0 0 : lecture en pause, elle reprend quand vous remontez le son." &&
                        niveau() > 0 && !coupe()
                    ) return@launch
                    // If playback has already stopped another way, there is no pause, no notice
                    // and nothing is recorded.
                    if (!svc.player.isPlaying) return@launch
                    agir { svc.player.pause() }
                    // Signale à la règle la pause faite pour le volume à zéro.
                    if (action.raison == "Volume \u00e0 0 : lecture en pause, elle reprend quand vous remontez le son.") {
                        regle.pauseFaite(maintenant())
                    }
                    avis(action.raison)
                }
            }
        }
    }

    private fun agir(lecture: () -> Unit) {
        parNous = true
        // finally clears the flag even if play() or pause() throws; otherwise every later change
        // would be ignored.
        try {
            lecture()
        } finally {
            parNous = false
        }
    }

    private fun avis(message: String) {
        EtatLecture.avis.value = message
        // L'avertissement s'efface au bout de 6 s s'il n'a pas été remplacé.
        svc.scope.launch {
            delay(6_000)
            // A newer notice is left alone and keeps its own 6 s.
            if (EtatLecture.avis.value == message) EtatLecture.avis.value = null
        }
    }

    private fun maintenant(): Long = SystemClock.elapsedRealtime()

    /**
     * The BLE types exist only from API 31 (S).
     */
    private fun bluetooth(type: Int): Boolean =
        type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            (type == AudioDeviceInfo.TYPE_BLE_HEADSET || type == AudioDeviceInfo.TYPE_BLE_SPEAKER)

    private companion object {
        /** Action non exposée par le SDK. */
        const val VOLUME_CHANGE = "android.media.VOLUME_CHANGED_ACTION"
    }
}
