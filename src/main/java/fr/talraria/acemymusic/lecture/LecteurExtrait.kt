package fr.talraria.acemymusic.lecture

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import fr.talraria.acemymusic.coeur.EcouteCandidat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Lecteur d'extraits : écoute d'essai d'un fichier candidat (ou d'une série de fichiers)
 * avant de le choisir. Suit le temps d'écoute de chaque fichier ([EcouteCandidat.Ecoutes]).
 * À appeler depuis le fil principal.
 */
object LecteurExtrait {

    /** Un fichier d'une série d'écoutes. */
    data class FichierSerie(val id: Long, val uri: String, val dureeMs: Long)

    private val _enCours = MutableStateFlow<String?>(null)
    /** Clé ([idFichier]) de l'extrait à l'écoute, null sinon. */
    val enCours: StateFlow<String?> = _enCours.asStateFlow()

    private val _serieEnCours = MutableStateFlow<Pair<Int, Int>?>(null)
    /** Position dans la série en cours (rang à partir de 1, nombre de fichiers), null hors série. */
    val serieEnCours: StateFlow<Pair<Int, Int>?> = _serieEnCours.asStateFlow()

    private val suivi = EcouteCandidat.Ecoutes()
    private val _ecoutes = MutableStateFlow<Set<Long>>(emptySet())
    /** Fichiers assez écoutés pour être associés. */
    val ecoutes: StateFlow<Set<Long>> = _ecoutes.asStateFlow()

    private var lecteur: ExoPlayer? = null
    private var courant: FichierSerie? = null
    private var serie: List<FichierSerie> = emptyList()
    private var rang = 0
    private val main = Handler(Looper.getMainLooper())

    /** Relève la position toutes les 500 ms pour cumuler le temps d'écoute. */
    private val releve = object : Runnable {
        override fun run() {
            val f = courant ?: return
            val p = lecteur ?: return
            if (p.isPlaying && suivi.avancer(f.id, p.currentPosition)) _ecoutes.value = suivi.tous()
            main.postDelayed(this, 500L)
        }
    }

    fun idFichier(id: Long): String = "fichier:$id"

    fun estEcoute(id: Long): Boolean = suivi.estEcoute(id)

    /** Écoute le fichier, ou l'arrête s'il est déjà à l'écoute. */
    fun basculerFichier(c: Context, id: Long, uri: String, dureeMs: Long) {
        if (_enCours.value == idFichier(id)) {
            arreter()
            return
        }
        serie = emptyList()
        _serieEnCours.value = null
        jouer(c, FichierSerie(id, uri, dureeMs))
    }

    /** Écoute les fichiers l'un après l'autre. */
    fun lireSerie(c: Context, fichiers: List<FichierSerie>) {
        arreter()
        if (fichiers.isEmpty()) return
        serie = fichiers
        rang = 0
        _serieEnCours.value = 1 to fichiers.size
        jouer(c, fichiers[0])
    }

    fun auDebut() {
        val p = lecteur ?: return
        suivi.saut()
        p.seekTo(0L)
    }

    fun plusTrente() {
        val p = lecteur ?: return
        val f = courant ?: return
        suivi.saut()
        p.seekTo(EcouteCandidat.sautMs(p.currentPosition, f.dureeMs))
    }

    fun arreter() {
        main.removeCallbacks(releve)
        lecteur?.stop()
        lecteur?.clearMediaItems()
        suivi.fin()
        courant = null
        serie = emptyList()
        _serieEnCours.value = null
        _enCours.value = null
    }

    private fun jouer(c: Context, f: FichierSerie) =
        lancer(lecteur ?: nouveauLecteur(c.applicationContext).also { lecteur = it }, f)

    private fun lancer(p: ExoPlayer, f: FichierSerie) {
        main.removeCallbacks(releve)
        courant = f
        suivi.debut(f.id)
        _enCours.value = idFichier(f.id)
        p.setMediaItem(MediaItem.Builder().setMediaId(idFichier(f.id)).setUri(f.uri).build(),
            EcouteCandidat.departMs(f.dureeMs))
        p.prepare()
        p.play()
        main.post(releve)
    }

    /** Fin ou échec d'un extrait : fichier suivant de la série, sinon arrêt. */
    private fun suivant(p: ExoPlayer) {
        if (rang + 1 < serie.size) {
            rang++
            _serieEnCours.value = rang + 1 to serie.size
            lancer(p, serie[rang])
        } else {
            arreter()
        }
    }

    private fun nouveauLecteur(c: Context): ExoPlayer =
        ExoPlayer.Builder(c)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                true,
            )
            .build()
            .apply {
                addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(playbackState: Int) {
                        if (playbackState == Player.STATE_ENDED) suivant(this@apply)
                    }

                    override fun onPlayerError(error: PlaybackException) {
                        suivant(this@apply)
                    }
                })
            }
}
