/*
 * Media3 library service that owns the ExoPlayer and the media session, and connects the MA RADIO
 * playback logic to them. Each helper is given the service itself and reads its shared fields
 * (player, fondu, scope, session), so player and fondu must be assigned in onCreate before any
 * helper reads them. onCreate builds the player, the FonduMaRadio crossfade and the session. It
 * also launches coroutines on one main-thread scope that react to settings, moods, titles, likes
 * and artwork changes. onDestroy stops the monitors, releases the crossfade, cancels the scope,
 * and finally releases the player and then the session.
 */
package fr.talraria.acemymusic.lecture

import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import fr.talraria.acemymusic.MainActivity
import fr.talraria.acemymusic.coeur.Jaquette
import fr.talraria.acemymusic.coeur.MaRadio
import fr.talraria.acemymusic.coeur.SourceJaquette
import fr.talraria.acemymusic.donnees.FichierIndexe
import fr.talraria.acemymusic.radios
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch

class LectureService : MediaLibraryService() {
    /**
     * Assigned in onCreate from lecteurs; any read before that throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var player: ExoPlayer

    /** Fondu et enchaînements de MA RADIO. Construit dans onCreate. */
    internal lateinit var fondu: FonduMaRadio

    internal var repriseMaRadio: String? = null
    internal var session: MediaLibrarySession? = null

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling its siblings; Main.immediate
     * runs the collectors on the main thread, where onCreate creates the player.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** Surveillance du son sortant, démarrée dans onCreate et arrêtée dans onDestroy. */
    private val son by lazy { SurveillanceSon(this) }

    /** Notification de lecture et boutons voiture. */
    internal val notification = NotificationLecture(this)

    /** Crée le lecteur et l'enveloppe exposée à la session. */
    internal val lecteurs = LecteursAudio(this)

    /**
     * These helpers are built when the service instance is constructed, before onCreate, so player
     * and fondu are not yet assigned at that moment.
     */
    internal val maRadio = LectureMaRadio(this)
    internal val suivant = SuivantLecture(this)
    internal val suivantMaRadio = SuivantMaRadio(this)
    internal val file = FileAttenteLecture(this)
    internal val minuterie = MinuterieLecture(this)
    internal val commandes = TraitementCommandes(this)
    internal val rechercheVocale = RechercheVocaleLecture(this)

    /** Normalisation du volume, branchée sur le fondu dans onCreate(). */
    internal val normalisation by lazy { NormalisationLecture(this) }

    /** Écouteur du lecteur, ajouté dans onCreate(). */
    internal val ecouteur by lazy { EcouteurLecteur(this) }

    /** Reprise des morceaux longs. */
    internal val repriseLongs by lazy { RepriseLongsLecture(this) }

    /** Reprise de la file locale. */
    internal val repriseLocale by lazy { RepriseLocaleLecture(this) }

    /** Suivi des fichiers déplacés, démarré dans onCreate(). */
    internal val deplaces by lazy { FichiersDeplacesLecture(this) }

    /**
     * Order matters: the player must exist and carry its listener before the crossfade, the
     * session and the collectors that read it are set up.
     */
    override fun onCreate() {
        // Le diagnostic audio suit le service dès avant super.onCreate().
        DiagnosticAudio.suivre(this)
        super.onCreate()
        // Journal des enchaînements, conservé dans filesDir.
        JournalEnchainements.initialiser(filesDir)
        player = lecteurs.nouveauLecteur()
        player.addListener(ecouteur)

        val enchainement = radios.reglages.enchainement
        fondu = FonduMaRadio(
            context = this,
            scope = scope,
            lecteurPrincipal = { player },
            reglages = enchainement,
            analyse = { maRadio.analyseDe(it) },
            // Pas de fondu en répétition d'un titre ni quand la minuterie le bloque.
            bloque = { player.repeatMode == Player.REPEAT_MODE_ONE || minuterie.bloqueFondu },
            analyseSon = { maRadio.analyseSonDe(it) },
            finRapideDe = { maRadio.finRapideDe(it) },
            passagesParles = { maRadio.passagesParlesDe(it) },
            surEnchainementCale = { injecte ->
                EtatLecture.enchainementCale.value = injecte
            },
            estLong = { maRadio.file.estLongDe(it) },
        )

        // Each load is wrapped separately, so a failure of the first does not prevent the second;
        // failures are dropped silently.
        scope.launch(Dispatchers.IO) {
            runCatching {
                radios.local.analysesSon.charger()
            }
            runCatching {
                radios.local.passagesParles.charger()
            }
        }

        // The normalisation is attached to the crossfade before it is started.
        fondu.normalisation = normalisation
        normalisation.demarrer()

        suivant.demarrer()

        scope.launch {
            // drop(1) skips the first value received on collection, so filtresChanges runs only
            // for later changes, not at startup.
            radios.reglages.filtresMaRadio.drop(1).collect { maRadio.filtresChanges() }
        }

        scope.launch {
            radios.humeurs.exclusions.drop(1).collect { maRadio.filtresChanges() }
        }

        // Les boutons suivent l'humeur, le titre courant et les titres aimés.
        scope.launch {
            EtatLecture.humeur.collect { majBoutons() }
        }

        scope.launch {
            // Only a change of the latest mood counts: an emission whose derniere equals the
            // previous one is filtered out, and the initial value is skipped.
            radios.humeurs.etat.map { it.derniere }.distinctUntilChanged().drop(1).collect {
                maRadio.filtresChanges()
            }
        }

        scope.launch {
            EtatLecture.fichiersSupprimes.collect { maRadio.fichiersSupprimes(it) }
        }

        deplaces.demarrer()

        son.demarrer()

        scope.launch {
            EtatLecture.titre.collect {
                majBoutons()
            }
        }

        // Resynchronise MA RADIO toutes les 1,5 s pendant la lecture.
        scope.launch {
            // delay is cancellable, so this endless loop ends when scope.cancel runs in onDestroy;
            // runCatching keeps one failed resync from ending it.
            delay(1500)
            while (true) {
                if (player.isPlaying) {
                    runCatching { maRadio.resynchroniser() }
                }
                delay(1500)
            }
        }

        scope.launch {
            radios.aimes.liste.collect {
                majBoutons()
            }
        }

        // Met à jour les métadonnées du titre MA RADIO en cours quand pochettes, tags connus
        // ou fiches locales changent.
        @Suppress("OPT_IN_USAGE")
        scope.launch {
            // Last local file record seen by this collector; pochettesFichiers.pour is called only
            // when the record changes after a first one was already recorded, while the very first
            // one is just stored.
            var ficheVue: FichierIndexe? = null
            merge(
                radios.pochettes.version.drop(1),
                radios.pochettesHd.version.drop(1),
                radios.pochettesFichiers.version.drop(1),
                radios.tagsConnus.tous.drop(1).map { it.size to it.hashCode() },
                radios.locaux.fiches.drop(1),
            ).collect {
                // Each early return skips only this emission; the collector keeps running.
                val media = player.currentMediaItem ?: return@collect
                if (!MaRadio.estMaRadio(media.mediaId)) return@collect // seule MA RADIO peut toucher la meta
                val identifiant = MaRadio.morceauDe(media.mediaId)
                    ?: return@collect

                val fiche = radios.locaux.fiche(identifiant)
                if (fiche != null && fiche != ficheVue) {
                    if (ficheVue != null) {
                        radios.pochettesFichiers.pour(fiche)
                    }
                    ficheVue = fiche
                }
                // The track comes from the local file's library entry first, then from the music
                // list by id; if neither exists the emission is ignored.
                val morceau = fiche?.biblio()?.morceau()
                    ?: radios.musique.morceaux.value.firstOrNull { it.id == identifiant }
                    ?: return@collect

                val (artiste, titre) = maRadio.file.identite(morceau)
                val nouveauMedia = media.mediaMetadata.buildUpon()
                    .setArtworkUri(maRadio.file.jaquetteMorceau(morceau))
                    .setTitle(titre)
                    // Artiste vide : la station, sinon le nom du morceau.
                    .setArtist(
                        artiste.ifEmpty {
                            media.mediaMetadata.station?.toString() ?: morceau.nom
                        },
                    )
                    .setAlbumTitle(maRadio.file.avecTagsConnus(morceau).album)
                    .build()
                // When title, artist, album and artwork already match, the item is not replaced;
                // the title is compared as a String because the metadata holds a CharSequence.
                val metaVue = media.mediaMetadata
                if (metaVue.title?.toString() == titre &&
                    metaVue.artist == nouveauMedia.artist &&
                    metaVue.albumTitle == nouveauMedia.albumTitle &&
                    metaVue.artworkUri == nouveauMedia.artworkUri
                ) {
                    return@collect
                }

                // Replaces the current item in place with the rebuilt metadata, keeping its media
                // id.
                player.replaceMediaItem(
                    player.currentMediaItemIndex,
                    media.buildUpon()
                        .setMediaMetadata(nouveauMedia)
                        .build(),
                )

                // The cover is updated only when a state already exists (copy on null yields
                // null), and its source is marked ID3.
                EtatLecture.jaquette.value = EtatLecture.jaquette.value?.copy(
                    jaquette = Jaquette(nouveauMedia.artworkUri?.toString(), SourceJaquette.ID3),
                )
                // The displayed title is rewritten only for the same file and only if artist or
                // title differ; e.g. same file with a new artist updates it, another file is left
                // untouched.
                EtatLecture.titre.value?.takeIf {
                    it.fichier == identifiant && (it.titre.artiste != artiste || it.titre.titre != titre)
                }?.let { affiche ->
                    EtatLecture.titre.value =
                        affiche.copy(titre = affiche.titre.copy(artiste = artiste, titre = titre))
                }
            }
        }

        // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent; the
        // extra asks MainActivity to show the playback screen.
        val intentionDeclencheur = PendingIntent.getActivity(
            /* context = */ this,
            /* requestCode = */ 0,
            /* intent = */ Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("fr.talraria.acemymusic.ECRAN", "lecture"),
            /* flags = */ PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // Controllers see the wrapper returned by lecteurs.enveloppe rather than the raw player,
        // with RappelSession handling their callbacks.
        session = MediaLibrarySession.Builder(
            this,
            lecteurs.enveloppe(player),
            RappelSession(this),
        )
            .setBitmapLoader(ImagesLecture.ChargeurBitmaps(this, scope) { _, _, _ -> })
            .setSessionActivity(intentionDeclencheur)
            .setCustomLayout(notification.boutonsVoiture())
            .build()

        setMediaNotificationProvider(notification.fournisseur())
    }

    /**
     * Every controller receives the same session; after onDestroy this is null.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession? = session

    internal fun boutonsVoiture() = notification.boutonsVoiture()
    internal fun majBoutons() = notification.majBoutons()
    /**
     * Wall-clock time in milliseconds, not a monotonic clock.
     */
    internal fun maintenantMs() = System.currentTimeMillis()

    /**
     * Asks MA RADIO for the next tracks of a station; one track unless combien says otherwise.
     */
    internal suspend fun maRadioFile(stationId: String, nouveau: Boolean, combien: Int = 1) =
        maRadio.suivants(stationId, nouveau, combien)

    internal fun maRadioTransition(item: MediaItem) = maRadio.transition(item)

    /** Arrête le service quand la tâche est retirée et que rien n'est en lecture. */
    override fun onTaskRemoved(rootIntent: Intent?) {
        // The service stops only when playback is not requested or the queue is empty; otherwise
        // it keeps playing after the task is swiped away.
        if (!player.playWhenReady || player.mediaItemCount == 0) stopSelf()
    }

    override fun onDestroy() {
        DiagnosticAudio.arreter(this)
        JournalEnchainements.fermer()
        son.arreter()
        fondu.liberer()
        scope.cancel()
        // Runs only if a session was built: the player is released first, then the session;
        // clearing the field makes onGetSession return null afterwards.
        session?.run {
            player.release()
            release()
        }
        session = null
        super.onDestroy()
    }

    companion object {
        /**
         * Custom session commands with empty extras, identified only by their action strings.
         */
        val AIMER = SessionCommand("fr.talraria.acemymusic.AIMER", Bundle.EMPTY)
        val SUIVANTE = SessionCommand("fr.talraria.acemymusic.SUIVANTE", Bundle.EMPTY)
        val PAS_POUR_HUMEUR = SessionCommand("fr.talraria.acemymusic.PAS_POUR_HUMEUR", Bundle.EMPTY)
    }
}
