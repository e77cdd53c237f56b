/*
 * Answers a Media3 library session on behalf of the service `svc`. It filters hardware media
 * buttons and sets the commands and car buttons each controller gets on connecting. It also
 * dispatches custom commands and serves a browse tree whose root lists the user's radios. Requests
 * to play or add items all go through onAddMediaItems, which turns a voice search, the resume id
 * or a radio id into a queue built by the service. Nothing is cached here: every answer reads the
 * service and the shared EtatLecture values at call time.
 */
package fr.talraria.acemymusic.lecture

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import androidx.core.content.IntentCompat
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.util.UnstableApi
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionError
import androidx.media3.session.SessionResult
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import fr.talraria.acemymusic.R
import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.coeur.Adresses
import fr.talraria.acemymusic.coeur.MaRadio
import fr.talraria.acemymusic.coeur.TitreAime
import kotlinx.coroutines.guava.await
import kotlinx.coroutines.guava.future
import java.io.IOException

/** Rappel de la session média : commandes, boutons et arborescence de navigation. */
@OptIn(UnstableApi::class)
class RappelSession(private val svc: LectureService) : MediaLibraryService.MediaLibrarySession.Callback {

  override fun onMediaButtonEvent(
    session: MediaSession,
    controllerInfo: MediaSession.ControllerInfo,
    intent: Intent,
  ): Boolean {
    // An intent without a key event returns false, so the session applies its default handling.
    val keyEvent = IntentCompat.getParcelableExtra(
      intent,
      Intent.EXTRA_KEY_EVENT,
      KeyEvent::class.java,
    ) ?: return false
    // Only "next" is intercepted, and only while the current item is a radio id. Other keys, or
    // other content, keep the default behaviour.
    if (keyEvent.keyCode != KeyEvent.KEYCODE_MEDIA_NEXT) return false
    if (!MaRadio.estMaRadio(svc.player.currentMediaItem?.mediaId)) return false
    // A press produces a down and an up event, and a held key repeats. Acting on the first down
    // only gives one skip per press, while returning true for the others still stops the default
    // skip from running as well.
    if (keyEvent.action == KeyEvent.ACTION_DOWN && keyEvent.repeatCount == 0) {
      svc.suivantMaRadio.appui("bouton média")
    }
    return true
  }

  /**
   * Every controller is accepted, and its commands and car layout are computed anew from the
   * service for each connection.
   */
  override fun onConnect(
    session: MediaSession,
    controller: MediaSession.ControllerInfo,
  ): MediaSession.ConnectionResult = MediaSession.ConnectionResult.AcceptedResultBuilder(session)
    .setAvailableSessionCommands(svc.suivant.commandesSession())
    .setAvailablePlayerCommands(svc.suivant.commandesJoueur())
    .setCustomLayout(svc.boutonsVoiture())
    .build()

  override fun onCustomCommand(
    session: MediaSession,
    controller: MediaSession.ControllerInfo,
    customCommand: SessionCommand,
    args: Bundle,
  ): ListenableFuture<SessionResult> {
    // SUIVANTE does nothing unless svc.suivant.propose is true. Unknown actions are forwarded with
    // a copy of the command's extras, and args is merged after the copy, so args wins on duplicate
    // keys.
    when (customCommand.customAction) {
      LectureService.AIMER.customAction ->
        aimer(customCommand.customExtras)
      LectureService.PAS_POUR_HUMEUR.customAction ->
        pasPourHumeur(customCommand.customExtras)
      LectureService.SUIVANTE.customAction -> if (svc.suivant.propose) {
        svc.suivantMaRadio.appui("notification")
      }
      else -> svc.commandes.traiter(
        customCommand.customAction,
        Bundle(customCommand.customExtras).apply { putAll(args) },
      )
    }
    // Buttons are refreshed after every command, including ignored ones, and the result is always
    // success.
    svc.majBoutons()
    return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
  }

  /**
   * With extras titre "X" and artiste "Y", both are used. With artiste "Y" but no titre, the
   * current track's title and artist are used instead. With no title anywhere, nothing happens.
   */
  private fun aimer(ex: Bundle) {
    val courant = EtatLecture.titre.value
    // L'artiste transmis n'est retenu que s'il accompagne un titre transmis.
    val artiste = ex.getString("artiste")?.takeIf { !ex.getString("titre").isNullOrBlank() }
      ?: courant?.titre?.artiste
    val titre = ex.getString("titre").takeIf { !it.isNullOrBlank() }
      ?: courant?.titre?.titre
      ?: return
    // Artwork is kept only when the current cover belongs to the "maradio" station; otherwise the
    // entry has none.
    val jaquette = (EtatLecture.jaquette.value as? JaquetteCourante)
      ?.takeIf { it.stationId == "maradio" }
      ?.jaquette
      ?.url
      ?.let { Adresses.httpsPublique(it) }
    val aime = TitreAime(
      artiste = artiste.orEmpty(),
      titre = titre,
      stationId = "maradio",
      stationNom = "Mon mix",
      le = System.currentTimeMillis() / 1_000,
      jaquette = jaquette,
    )
    getRadios(svc).aimes.basculer(aime)
  }

  private fun pasPourHumeur(ex: Bundle) {
    val courant = EtatLecture.titre.value
    // L'artiste transmis n'est retenu que s'il accompagne un titre transmis.
    val artiste = ex.getString("artiste")?.takeIf { !ex.getString("titre").isNullOrBlank() }
      ?: courant?.titre?.artiste
    val titre = ex.getString("titre").takeIf { !it.isNullOrBlank() }
      ?: courant?.titre?.titre
      ?: return
    // Without a current mood there is nothing to exclude from, so the call stops here.
    val humeur = (EtatLecture.humeur.value as? InfoHumeur)?.humeur ?: return
    // The track is skipped only when exclude returns true and a radio item is playing.
    if (getRadios(svc).humeurs.exclure(humeur, artiste.orEmpty(), titre) &&
      MaRadio.estMaRadio(svc.player.currentMediaItem?.mediaId)
    ) {
      svc.player.seekToNextMediaItem()
    }
  }

  override fun onGetLibraryRoot(
    session: MediaLibraryService.MediaLibrarySession,
    browser: MediaSession.ControllerInfo,
    params: MediaLibraryService.LibraryParams?,
  ): ListenableFuture<LibraryResult<MediaItem>> {
    val racine = dossier(RACINE, "acé myMusic")
    return Futures.immediateFuture(LibraryResult.ofItem(racine, params))
  }

  override fun onGetChildren(
    session: MediaLibraryService.MediaLibrarySession,
    browser: MediaSession.ControllerInfo,
    parentId: String,
    page: Int,
    pageSize: Int,
    params: MediaLibraryService.LibraryParams?,
  ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
    // Only the root has children; any other parent gets an empty list, not an error.
    val enfants = if (parentId == RACINE) maRadios() else emptyList()
    // With 5 radios and pageSize 2, page 2 gives debut 4 and fin 5, so one item. Page 3 clamps
    // both to 5, giving an empty list. A non-positive pageSize or a negative page returns
    // everything.
    val debut = if (pageSize > 0 && page >= 0) (page * pageSize).coerceAtMost(enfants.size) else 0
    val fin = if (pageSize > 0 && page >= 0) (debut + pageSize).coerceAtMost(enfants.size) else enfants.size
    return Futures.immediateFuture(LibraryResult.ofItemList(enfants.subList(debut, fin), params))
  }

  override fun onGetItem(
    session: MediaLibraryService.MediaLibrarySession,
    browser: MediaSession.ControllerInfo,
    mediaId: String,
  ): ListenableFuture<LibraryResult<MediaItem>> {
    // An id that is neither the root nor a listed radio is answered with ERROR_BAD_VALUE.
    val item = if (mediaId == RACINE) dossier(RACINE, "acé myMusic")
      else maRadios().firstOrNull { it.mediaId == mediaId }
    val result = when {
      item != null -> LibraryResult.ofItem(item, null)
      else -> LibraryResult.ofError(SessionError.ERROR_BAD_VALUE)
    }
    return Futures.immediateFuture(result)
  }

  private fun dossier(id: String, titre: String) = MediaItem.Builder()
    .setMediaId(id)
    .setMediaMetadata(
      MediaMetadata.Builder()
        .setTitle(titre)
        .setIsBrowsable(true)
        .setIsPlayable(false)
        .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_MIXED)
        .build()
    )
    .build()

  private fun maRadios(): List<MediaItem> {
    val radios = getRadios(svc)
    // When music is not allowed, the radios vanish from both browsing and onGetItem.
    if (!radios.musique.autorise()) return emptyList()
    return radios.maRadios.liste.value.map { radio ->
      MediaItem.Builder()
        .setMediaId(radio.stationId)
        .setMediaMetadata(
          MediaMetadata.Builder()
            .setTitle(radio.nom)
            .setSubtitle("Ma musique")
            .setIsBrowsable(false)
            .setIsPlayable(true)
            .setMediaType(MediaMetadata.MEDIA_TYPE_RADIO_STATION)
            .setArtworkUri(
              Uri.parse(
                "android.resource://${svc.packageName}/${R.drawable.ma_radio_jaquette}"
              )
            )
            .build()
        )
        .build()
    }
  }

  /**
   * Returns null when no resume is prepared, or when building the queue throws, because
   * runCatching discards the exception.
   */
  private suspend fun repriseLocale(): List<MediaItem>? =
    getRadios(svc).repriseLocale.preparerReprise()?.let {
      runCatching { svc.maRadioFile(it, nouveau = true) }.getOrNull()
    }

  override fun onPlaybackResumption(
    mediaSession: MediaSession,
    controller: MediaSession.ControllerInfo,
  ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> =
    svc.scope.future {
      // A missing resume turns into a failed future carrying an IOException.
      val items = repriseLocale() ?: throw IOException("aucune dernière écoute")
      MediaSession.MediaItemsWithStartPosition(
        items,
        0,
        C.TIME_UNSET,
      )
    }

  override fun onSetMediaItems(
    mediaSession: MediaSession,
    controller: MediaSession.ControllerInfo,
    mediaItems: MutableList<MediaItem>,
    startIndex: Int,
    startPositionMs: Long,
  ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> =
    svc.scope.future {
      // The items are resolved exactly as for an add, so a failure there fails this future too.
      // The fade is cleared only when the result is non-empty and every item is a radio.
      val traduits = onAddMediaItems(mediaSession, controller, mediaItems).await()
      if (traduits.isNotEmpty() && traduits.all { MaRadio.estMaRadio(it.mediaId) }) {
        svc.fondu.effacer()
      }
      MediaSession.MediaItemsWithStartPosition(traduits, startIndex, startPositionMs)
    }

  override fun onAddMediaItems(
    mediaSession: MediaSession,
    controller: MediaSession.ControllerInfo,
    mediaItems: List<MediaItem>,
  ): ListenableFuture<List<MediaItem>> =
    svc.scope.future {
      // The first voice-search item wins and ignores the rest. Next comes the resume id anywhere
      // in the list, falling through when resume yields null. After that, only the first radio id
      // is used. Anything else fails with the ids listed.
      mediaItems.firstOrNull { svc.rechercheVocale.estRecherche(it) }
        ?.let { return@future svc.rechercheVocale.file(it).toMutableList() }

      if (mediaItems.any { it.mediaId == REPRENDRE }) {
        repriseLocale()?.let { return@future it.toMutableList() }
      }

      val normalises = mediaItems.mapNotNull { item ->
        if (MaRadio.estMaRadio(item.mediaId)) MaRadio.normaliser(item.mediaId)
        else null
      }
      normalises.firstOrNull()?.let {
        return@future svc.maRadioFile(it, nouveau = true).toMutableList()
      }
      throw IOException("élément inconnu : ${mediaItems.joinToString { it.mediaId }}")
    }

  private companion object {
    /**
     * Media ids of the browse root and of the resume request.
     */
    const val RACINE = "racine"
    const val REPRENDRE = "reprendre"
  }
}
