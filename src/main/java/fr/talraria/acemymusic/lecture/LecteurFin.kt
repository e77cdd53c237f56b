package fr.talraria.acemymusic.lecture

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.donnees.FichierIndexe
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Lit les dernières secondes d'un fichier. */
object LecteurFin {
    /** Durée lue avant la fin, en millisecondes. */
    const val MS = 10_000L
    private val _enCours = MutableStateFlow<Long?>(null)
    /** Numéro de la dernière demande de lecture. */
    private var jeton = 0L
    val enCours: StateFlow<Long?> = _enCours.asStateFlow()

    /** Lance l'écoute de la fin de f, ou l'arrête si elle est déjà en cours. */
    fun basculer(context: Context, f: FichierIndexe, finMs: Long?) {
        // Tapping the file already playing stops it. Any other file first stops the current
        // playback.
        if (_enCours.value == f.id) { arreter() ; return }
        arreter()
        _enCours.value = f.id
        val demandeNo = ++jeton
        // L'extrait de fin en cache est préféré ; à défaut, la fin est lue
        // dans le fichier lui-même.
        CoroutineScope(Dispatchers.Main).launch {
            val extrait = context.getRadios().durees.fin(f)
            // The extract lookup can take time. If playback was stopped or another file was chosen
            // meanwhile, enCours or the request number no longer matches and nothing is played.
            if (_enCours.value == f.id && jeton == demandeNo) withContext(Dispatchers.Main) { lire(context, f, extrait, finMs) }
        }
    }

    /** Lecteur en cours et focus audio associé. */
    private var lecteur: MediaPlayer? = null
    private var focus: AudioFocusRequest? = null
    private var gestionnaire: AudioManager? = null

    private fun lire(context: Context, f: FichierIndexe, extrait: File?, finMs: Long?) {
        val app = context.applicationContext
        val atts = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build()
        val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val demande = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(atts)
            .setOnAudioFocusChangeListener { if (it == AudioManager.AUDIOFOCUS_LOSS || it == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) arreter() }
            .build()
        am.requestAudioFocus(demande)
        gestionnaire = am
        focus = demande
        val mp = MediaPlayer()
        lecteur = mp
        runCatching {
            mp.setAudioAttributes(atts)
            if (extrait != null) mp.setDataSource(extrait.absolutePath)
            else mp.setDataSource(app, Uri.parse(f.uri))
            mp.setOnCompletionListener { arreter() }
            mp.setOnErrorListener { _, _, _ -> arreter() ; true }
            mp.prepare()
            if (extrait == null) {
                // Sans extrait, la fin est finMs s'il est positif, sinon la
                // durée du fichier.
                val fin = finMs?.takeIf { it > 0L } ?: mp.duration.toLong()
                // For example, an end of 180000 ms seeks to 170000. A file shorter than MS starts
                // at 0.
                mp.seekTo((fin - MS).coerceAtLeast(0L).toInt())
            }
            mp.start()
        }.onFailure { arreter() }
    }

    fun arreter() {
        // stop can throw when the player was never prepared. release still runs.
        lecteur?.let { runCatching { it.stop() } ; it.release() }
        lecteur = null
        focus?.let { gestionnaire?.abandonAudioFocusRequest(it) }
        focus = null
        // Cleared last, so observers see null only after the player and the focus are released.
        _enCours.value = null
    }
}
