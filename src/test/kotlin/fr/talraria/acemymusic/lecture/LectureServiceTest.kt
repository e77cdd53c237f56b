/*
 * Reaches LectureService the ways outside callers do. A MediaBrowser from BancLecture.navigateur
 * covers the browse tree and custom commands, and Telecommande covers starting sources, skipping
 * and voice search. RappelSession handles playback resumption, and a media-button broadcast starts
 * the service. Each test gets its service from BancLecture.brancher and reads results from the
 * player queue, the EtatLecture flows and the app's stores. Futures are awaited with attendre, and
 * later state changes are checked through jusqua.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package fr.talraria.acemymusic.lecture

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import fr.talraria.acemymusic.coeur.LectureChezMoi
import fr.talraria.acemymusic.coeur.MaRadio
import fr.talraria.acemymusic.coeur.SourceLecture
import fr.talraria.acemymusic.lecture.BancLecture.app
import fr.talraria.acemymusic.lecture.BancLecture.attendre
import fr.talraria.acemymusic.lecture.BancLecture.file
import fr.talraria.acemymusic.lecture.BancLecture.jusqua
import fr.talraria.acemymusic.ui.Telecommande
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Le service de lecture tel que la télécommande, Android Auto et l'Assistant le joignent. */
@RunWith(RobolectricTestRunner::class)
class LectureServiceTest {
    @After
    fun fermer() = BancLecture.fermer()

    @Test
    fun androidAutoVoitUneEntreeParMaRadio() {
        val svc = BancLecture.brancher()
        // A second Ma radio, which must show up as the child maradio-2 titled Soirée.
        app.maRadios.nouvelle("Soirée")
        val b = BancLecture.navigateur()
        // The browse tree's root id is "racine".
        assertEquals("racine", attendre(b.getLibraryRoot(null)).value!!.mediaId)
        val enfants = attendre(b.getChildren("racine", 0, 10, null)).value!!
        assertEquals(listOf("maradio", "maradio-2"), enfants.map { it.mediaId })
        assertEquals("Soirée", enfants[1].mediaMetadata.title)
        assertTrue(enfants.all { it.mediaMetadata.isPlayable == true })
        // Pagination, élément inconnu, autre dossier.
        assertEquals(listOf("maradio-2"), attendre(b.getChildren("racine", 1, 1, null)).value!!.map { it.mediaId })
        // A radio number that does not exist is refused with RESULT_ERROR_BAD_VALUE rather than an
        // empty item.
        assertEquals(LibraryResult.RESULT_ERROR_BAD_VALUE, attendre(b.getItem("maradio-9")).resultCode)
        // Radio entries are playable leaves, so browsing one yields no children.
        assertTrue(attendre(b.getChildren("maradio", 0, 10, null)).value!!.isEmpty())
        // Une radio créée se joue, tirée comme Mon mix de la musique du téléphone.
        b.setMediaItem(enfants[1]); b.prepare(); b.play()
        // A queue of at least two items shows the radio was drawn from the library.
        assertTrue(jusqua { svc.player.mediaItemCount >= 2 })
        // normaliser turns a queue id back into the radio id it came from.
        assertEquals("maradio-2", MaRadio.normaliser(file(svc)[0]))
        // Sans accès à la musique, la racine est vide.
        shadowOf(app).denyPermissions(app.musique.permission)
        assertTrue(attendre(b.getChildren("racine", 0, 10, null)).value!!.isEmpty())
        b.release()
    }

    @Test
    fun monMixSeRemplitDeLaBibliothequeEtPasseAuSuivant() {
        val svc = BancLecture.brancher()
        val t = Telecommande(app)
        t.ecouter(SourceLecture("maradio", "Mon mix"))
        assertTrue(jusqua { svc.player.mediaItemCount >= 2 && EtatLecture.titre.value != null })
        val ids = file(svc)
        // Every queued id belongs to maradio and names a library track between 1 and 6; on failure
        // the ids are printed.
        assertTrue(ids.toString(), ids.all { MaRadio.normaliser(it) == "maradio" && MaRadio.morceauDe(it) in 1L..6L })
        // No track is queued twice.
        assertEquals(ids.size, ids.distinct().size)
        // The current title published in EtatLecture is the first queued track.
        assertEquals(MaRadio.morceauDe(ids[0]), EtatLecture.titre.value!!.fichier)
        t.suivant()
        assertTrue(jusqua { svc.player.currentMediaItemIndex == 1 })
        assertTrue(jusqua { EtatLecture.titre.value!!.fichier == MaRadio.morceauDe(ids[1]) })
        t.liberer()
    }

    @Test
    fun monMixSansMorceauLeDitEtNeJoueRien() {
        // An empty library yields an error message and leaves the queue empty.
        val svc = BancLecture.brancher(bibliotheque = emptyList())
        val t = Telecommande(app)
        t.ecouter(SourceLecture("maradio", "Mon mix"))
        assertTrue(jusqua { EtatLecture.erreur.value != null })
        assertEquals("Aucun morceau à jouer dans Mon mix.", EtatLecture.erreur.value)
        assertEquals(0, svc.player.mediaItemCount)
        t.liberer()
    }

    @Test
    fun laRechercheVocaleJoueLeTitreOuLArtisteDemande() {
        val svc = BancLecture.brancher()
        val t = Telecommande(app)
        t.jouerRecherche("Titre 5", null)
        assertTrue(jusqua { svc.player.mediaItemCount > 0 })
        // A title query queues one item: the local list id for [5], then ":5".
        assertEquals(listOf("${LectureChezMoi.id(listOf(5))}:5"), file(svc))
        // Un artiste : tous ses titres, mêlés.
        t.jouerRecherche("Beta", null)
        // An artist query queues all three of that artist's tracks. They are compared as a set
        // because the order is mixed.
        assertTrue(jusqua { svc.player.mediaItemCount == 3 })
        assertEquals(setOf(4L, 5L, 6L), file(svc).map { MaRadio.morceauDe(it) }.toSet())
        // Rien de tel dans la bibliothèque, ou musique non autorisée : la demande échoue.
        val demande = { q: String -> MediaItem.Builder().setRequestMetadata(
            MediaItem.RequestMetadata.Builder().setSearchQuery(q).build()).build() }
        // runCatching keeps the exception, so its message can be compared.
        val rien = runCatching { runBlocking { svc.rechercheVocale.file(demande("Gamma Delta")) } }
        assertEquals("aucun titre trouvé pour « Gamma Delta »", rien.exceptionOrNull()!!.message)
        shadowOf(app).denyPermissions(app.musique.permission)
        // Without music permission even a matching artist fails.
        assertTrue(runCatching { runBlocking { svc.rechercheVocale.file(demande("Beta")) } }.isFailure)
        t.liberer()
    }

    @Test
    fun aimerEtPasPourCetteHumeurSuiventLeTitreEnCours() {
        val svc = BancLecture.brancher()
        val t = Telecommande(app)
        t.ecouter(SourceLecture("maradio", "Mon mix"))
        assertTrue(jusqua { svc.player.mediaItemCount >= 2 && EtatLecture.titre.value != null })
        val b = BancLecture.navigateur()
        val enCours = EtatLecture.titre.value!!.titre
        // Without extras, AIMER likes the title that is playing.
        attendre(b.sendCustomCommand(LectureService.AIMER, Bundle.EMPTY))
        assertEquals(listOf(enCours.titre), app.aimes.liste.value.map { it.titre })
        // Un titre transmis par la commande l'emporte ; un second appui retire.
        val extras = Bundle().apply { putString("artiste", "Beta"); putString("titre", "Hors liste") }
        // An artist and title in the extras win over the current title, and the new like goes to
        // the head of the list.
        attendre(b.sendCustomCommand(SessionCommand(LectureService.AIMER.customAction, extras), Bundle.EMPTY))
        assertEquals("Beta", app.aimes.liste.value.first().artiste)
        // A second plain press removes the current title, leaving only "Hors liste".
        attendre(b.sendCustomCommand(LectureService.AIMER, Bundle.EMPTY))
        assertEquals(listOf("Hors liste"), app.aimes.liste.value.map { it.titre })

        // « Pas pour cette humeur » : exclu de l'humeur en cours, et on passe au suivant.
        val humeur = app.humeurs.courante()!!
        // The mood is set by hand so the command has a current mood to exclude from.
        EtatLecture.humeur.value = InfoHumeur(humeur, null, 6, 0)
        val avant = svc.player.currentMediaItemIndex
        // PAS_POUR_HUMEUR must exclude the current title from that mood and then skip to the next
        // index.
        attendre(b.sendCustomCommand(LectureService.PAS_POUR_HUMEUR, Bundle.EMPTY))
        assertTrue(app.humeurs.estExclu(humeur.id, enCours.artiste, enCours.titre))
        assertTrue(jusqua { svc.player.currentMediaItemIndex == avant + 1 })
        b.release()
        t.liberer()
    }

    @Test
    fun laRepriseRepartDuMorceauEtDeLaPositionNotes() {
        val svc = BancLecture.brancher()
        val rappel = RappelSession(svc)
        val session = svc.session!!
        // A test-only controller standing in for the caller that requests resumption.
        val qui = MediaSession.ControllerInfo.createTestOnlyControllerInfo("auto", 0, 0, 0, 0, false, Bundle.EMPTY)
        // Rien d'écouté : la reprise échoue.
        assertFalse(runCatching { attendre(rappel.onPlaybackResumption(session, qui)) }.isSuccess)
        // Appli arrêtée, le bouton lecture du système passe par le récepteur du manifeste, qui démarre le service.
        app.sendBroadcast(Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.packageName)
            .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)))
        jusqua { shadowOf(app).peekNextStartedService() != null }
        // The media-button broadcast must have started LectureService itself.
        assertEquals(LectureService::class.java.name, shadowOf(app).nextStartedService?.component?.className)

        // Key of a local list made of tracks 2, 3 and 4.
        val cle = LectureChezMoi.id(listOf(2, 3, 4))
        app.repriseLocale.commencer(cle, "bibliotheque", false)
        app.repriseLocale.morceau(cle, 3)
        // Records that the list is on track 3 at 42 000 ms.
        app.repriseLocale.position(cle, 3, 42_000)
        val reprise = attendre(rappel.onPlaybackResumption(session, qui))
        // Resumption restarts at the noted track and drops the ones before it: [3, 4].
        assertEquals(listOf(3L, 4L), reprise.mediaItems.map { MaRadio.morceauDe(it.mediaId) })
        // The result carries no start position. The noted 42 000 ms is applied only once the items
        // are set on the player, as checked below.
        assertEquals(C.TIME_UNSET, reprise.startPositionMs)
        // Le premier morceau repris se place à la position notée.
        svc.player.setMediaItems(reprise.mediaItems)
        assertTrue(jusqua { svc.player.currentPosition == 42_000L })
    }
}
