package fr.talraria.acemymusic.protocole

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import fr.talraria.contrat.mymusic1.ActionRelais
import fr.talraria.contrat.mymusic1.Contexte
import fr.talraria.contrat.mymusic1.Fondu
import fr.talraria.contrat.mymusic1.MachineRelais

/**
 * Exécute les listes demandées dans un Player Media3, fait descendre et remonter
 * le volume lui-même (fondu au volume propre au lecteur, pas celui du système) et garde le
 * focus audio selon [fr.talraria.contrat.mymusic1.MachineRelais].
 */
class LecteurListes(
        private val contexte: Context,
        private val lecteur: Player,
) {
    private val audio = contexte.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val relais = MachineRelais()
    /**
     * Fade steps and audio focus callbacks all run on the main thread.
     */
    private val fil = Handler(Looper.getMainLooper())
    private val attente = SuiviAttente<MediaItem>({ it.mediaId })

    private var demande: AudioFocusRequest? = null
    private var fondu: Fondu? = null
    private var contexteCourant: Contexte? = null

    /** Sur une source illisible, passe au morceau suivant, ou arrête s'il n'y en a plus. */
    private val surErreur = object : Player.Listener {
        override fun onPlayerError(error: PlaybackException) {
            // The failing item is read before any seek moves the current item.
            val raté = lecteur.currentMediaItem
            Log.i(JOURNAL, "source illisible ${raté?.mediaId} (${error.errorCodeName}) : " +
                if (lecteur.hasNextMediaItem()) "morceau suivant" else "plus de morceau, arrêt")
            if (lecteur.hasNextMediaItem()) {
                lecteur.seekToNextMediaItem()
                // After an error the player is idle again, so it must be prepared before play
                // resumes.
                lecteur.prepare()
                lecteur.play()
            } else {
                arreter()
            }
        }
    }

    init {
        lecteur.addListener(surErreur)
    }

    private val ecouteFocus = AudioManager.OnAudioFocusChangeListener { change ->
        when (change) {
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS ->
                appliquer(relais.focusPerdu())
            AudioManager.AUDIOFOCUS_GAIN -> appliquer(relais.focusRegagne())
        }
    }

    private val attributs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build()

    /** Charge la liste dans le lecteur et demande la main à la machine relais. */
    fun jouer(liste: ListeAJouer) {
        // Remplacer une lecture en cours compte comme un arrêt : on note où en était le lecteur.
        if (lecteur.isPlaying) noterArret()
        // Les fichiers sans adresse lisible sont écartés ; une liste vide ne se joue pas.
        val items = liste.ids.indices.mapNotNull { item(liste, it) }
        // Number of tracks dropped because they have no readable address.
        val sautes = liste.ids.size - items.size
        if (sautes > 0) {
            Log.i(JOURNAL, "liste : $sautes fichier(s) sans adresse lisible écarté(s)")
        }
        // Returning here leaves the current context and the relay state unchanged.
        if (items.isEmpty()) return
        // En attente de coupure, l'ordre et la position de départ viennent du suivi d'attente.
        val (ordre, decalage) = if (liste.contexte == Contexte.ATTENTE_COUPURE) {
            // Tracks whose file no longer answers a query are passed to the wait tracker as
            // missing.
            attente.ordre(items) { existe(it) }
        } else {
            items to 0L
        }
        contexteCourant = liste.contexte
        // Playback starts on the first item of the new order, at the offset in milliseconds.
        lecteur.setMediaItems(ordre, 0, decalage)
        lecteur.prepare()
        // The relay decides what follows, which may be a focus request and then a rising fade.
        appliquer(relais.prendreLaMain())
    }

    /** Arrêt immédiat : vide le lecteur et le signale à la machine relais. */
    fun arreter() {
        // The pending fade step is removed first, so no late step changes the volume after the
        // stop.
        fil.removeCallbacks(pas)
        fondu = null
        // An explicit stop records no wait position, so the next wait list does not resume from
        // it.
        attente.arret(
                attente = false,
                termine = false,
                courant = null,
                positionMs = 0L,
                dureeMs = null,
        )
        lecteur.stop()
        lecteur.clearMediaItems()
        appliquer(relais.arreter())
    }

    /** Note où le lecteur en est, avant qu'il ne jette son axe de temps. */
    private fun noterArret() {
        attente.arret(
                attente = contexteCourant == Contexte.ATTENTE_COUPURE,
                termine = lecteur.playbackState == Player.STATE_ENDED,
                courant = lecteur.currentMediaItem,
                positionMs = lecteur.currentPosition,
                dureeMs = lecteur.duration.takeIf { it != C.TIME_UNSET },
        )
    }

    /**
     * This is a when expression over ActionRelais, so every relay action needs a branch here.
     */
    private fun appliquer(action: ActionRelais) = when (action) {
        ActionRelais.Rien -> Unit
        ActionRelais.DemanderFocus -> demanderFocus()
        is ActionRelais.FonduEntrant -> {
            // Le volume part de zéro puis monte par fondu.
            lecteur.setVolume(0f)
            // Playback starts only after the volume is zero, so the start is silent until the fade
            // rises.
            lecteur.play()
            lancer(Fondu(action.dureeMs, montant = true, departMs = SystemClock.elapsedRealtime()))
        }
        is ActionRelais.FonduSortant ->
            lancer(Fondu(action.dureeMs, montant = false, departMs = SystemClock.elapsedRealtime()))
        ActionRelais.Pause -> {
            // The position is recorded before pausing, while the current item is still loaded.
            noterArret()
            lecteur.pause()
            // Rétablit le volume plein après le fondu sortant.
            lecteur.setVolume(1f)
        }
        ActionRelais.AbandonnerFocus -> {
            demande?.let { audio.abandonAudioFocusRequest(it) }
            demande = null
        }
    }

    private fun demanderFocus() {
        val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(attributs)
                .setOnAudioFocusChangeListener(ecouteFocus, fil)
                .build()
        // The request is kept so that giving up focus later uses the same object.
        demande = req
        val resultat = audio.requestAudioFocus(req)
        if (resultat == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            appliquer(relais.focusAccorde())
        } else {
            // On refusal no request is kept, so a later AbandonnerFocus does nothing.
            demande = null
            relais.focusRefuse()
        }
    }

    /** Un pas de fondu tous les 50 ms. */
    private val pas = object : Runnable {
        override fun run() {
            // A null fade ends the step chain; stopping sets it to null.
            val courant = fondu ?: return
            val maintenant = SystemClock.elapsedRealtime()
            lecteur.volume = courant.volume(maintenant)
            if (courant.termine(maintenant)) {
                fondu = null
                // Only a falling fade reports its end to the relay; a rising fade simply stops.
                if (!courant.montant) appliquer(relais.fonduSortantTermine())
            } else fil.postDelayed(this, PAS_MS)
        }
    }

    private fun lancer(nouveau: Fondu) {
        fondu = nouveau
        // Pending steps are removed before posting, so only one chain runs and a new fade replaces
        // the old one.
        fil.removeCallbacks(pas)
        fil.post(pas)
    }

    /** Construit l'élément Media3 d'un morceau de la liste, ou null sans adresse lisible. */
    private fun item(liste: ListeAJouer, index: Int): MediaItem? {
        // A track with no usable URI yields null and is dropped from the list.
        val uri = UriLecture.de(liste.ids[index], liste.uris.getOrNull(index)) ?: return null
        return MediaItem.Builder()
                .setMediaId("mymusic:${liste.ids[index]}")
                .setUri(Uri.parse(uri))
                .setMediaMetadata(
                        MediaMetadata.Builder()
                                .setTitle(liste.titres[index])
                                .setArtist(liste.artistes[index])
                                .setAlbumTitle(liste.libelle)
                                .build()
                )
                .build()
    }

    /** Le fichier répond-il encore à une requête du ContentResolver ? */
    private fun existe(item: MediaItem): Boolean {
        val uri = item.localConfiguration?.uri ?: return false
        // A failing query counts as a missing file, and so does a null or empty cursor.
        return runCatching {
            contexte.contentResolver
                    .query(uri, arrayOf(MediaStore.Audio.Media._ID), null, null, null)
                    ?.use { it.moveToFirst() } ?: false
        }.getOrDefault(false)
    }

    private companion object {
        /**
         * 50 ms gives 20 steps per second, so a 1000 ms fade takes about 20 steps.
         */
        private const val PAS_MS = 50L
        private const val JOURNAL = "AttenteMyMusic"
    }
}
