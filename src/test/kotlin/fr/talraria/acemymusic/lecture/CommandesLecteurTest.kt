/*
 * Tests the player's custom session commands end to end. Each test starts LectureService through
 * BancLecture, sets the queue from maRadioFile, then connects a MediaBrowser and sends commands
 * whose answers it awaits. Effects are read from the service's player and minuterie and from
 * EtatLecture's shared state, of which brancher resets only the error and the title. The order in
 * lancer matters: the browser connects only once the service and its session exist. Each test
 * releases its browser and leaves the service to @After.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package fr.talraria.acemymusic.lecture

import android.os.Bundle
import androidx.media3.common.Player
import androidx.media3.session.MediaBrowser
import fr.talraria.acemymusic.coeur.LectureChezMoi
import fr.talraria.acemymusic.coeur.MaRadio
import fr.talraria.acemymusic.coeur.Minuterie
import fr.talraria.acemymusic.lecture.BancLecture.app
import fr.talraria.acemymusic.lecture.BancLecture.attendre
import fr.talraria.acemymusic.lecture.BancLecture.file
import fr.talraria.acemymusic.lecture.BancLecture.jusqua
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Les boutons de la file (aléatoire, répétition, ajout) et la minuterie, envoyés à la session. */
@RunWith(RobolectricTestRunner::class)
class CommandesLecteurTest {
    /**
     * A second call is harmless because it finds no service, which lets a test close one service
     * and start another.
     */
    @After
    fun fermer() = BancLecture.fermer()

    private lateinit var svc: LectureService
    private lateinit var b: MediaBrowser

    /** Le service avec la file de [station] posée comme la session la pose (sans préparer le lecteur). */
    private fun lancer(station: String) {
        svc = BancLecture.brancher()
        // The items are set without preparing the player, so nothing plays unless a test calls
        // play.
        svc.player.setMediaItems(runBlocking { svc.maRadioFile(station, nouveau = true) })
        b = BancLecture.navigateur()
    }

    /**
     * Blocks until the session answers, so the assertions that follow see the command's effect.
     */
    private fun envoyer(c: androidx.media3.session.SessionCommand, args: Bundle = Bundle.EMPTY) {
        attendre(b.sendCustomCommand(c, args))
    }

    @Test
    fun aleatoireMelangeLaSuiteDeLaListePuisLaRend() {
        lancer(LectureChezMoi.id(listOf(1, 2, 3, 4, 5, 6)))
        val avant = file(svc)
        assertEquals(6, avant.size)
        envoyer(CommandesLecteur.ALEATOIRE)
        assertTrue(EtatLecture.aleatoire.value)
        // Shuffling keeps the current first item and the same six items; the second toggle gives
        // back the exact order.
        assertEquals(avant[0], file(svc)[0])
        assertEquals(avant.toSet(), file(svc).toSet())
        envoyer(CommandesLecteur.ALEATOIRE)
        assertFalse(EtatLecture.aleatoire.value)
        assertEquals(avant, file(svc))
        b.release()
    }

    @Test
    fun repeterParcourtLesModesSelonLaSource() {
        lancer(LectureChezMoi.id(listOf(1, 2, 3)))
        // Starting from off, a list cycles through all, one, then off.
        val modes = (1..3).map { envoyer(CommandesLecteur.REPETER); svc.player.repeatMode }
        assertEquals(listOf(Player.REPEAT_MODE_ALL, Player.REPEAT_MODE_ONE, Player.REPEAT_MODE_OFF), modes)
        b.release()
        BancLecture.fermer()
        // Hors liste (Mon mix) : pas de répétition de la liste, et pas de mélange.
        lancer("maradio")
        val mix = (1..2).map { envoyer(CommandesLecteur.REPETER); svc.player.repeatMode }
        assertEquals(listOf(Player.REPEAT_MODE_ONE, Player.REPEAT_MODE_OFF), mix)
        envoyer(CommandesLecteur.ALEATOIRE)
        assertFalse(EtatLecture.aleatoire.value)
        b.release()
    }

    @Test
    fun ajouterALaFileMetLeTitreEnsuiteOuALaFin() {
        lancer("maradio")
        // Waits until the mix holds at least three items and is no longer preparing, so n stays
        // fixed while the test runs.
        assertTrue(jusqua { svc.player.mediaItemCount >= 3 && !svc.maRadio.enPreparation })
        val n = svc.player.mediaItemCount
        envoyer(CommandesLecteur.AJOUTER_FILE, CommandesLecteur.ajouterFile(6, CommandesLecteur.FIN))
        assertTrue(jusqua { svc.player.mediaItemCount == n + 1 })
        val fin = svc.player.getMediaItemAt(n)
        assertEquals(6L, MaRadio.morceauDe(fin.mediaId))
        // FIN appends at index n, and the item is marked as asked for by hand.
        assertTrue(fin.demandeALaMain())
        // « Ensuite » : juste après le morceau en cours.
        envoyer(CommandesLecteur.AJOUTER_FILE, CommandesLecteur.ajouterFile(5, CommandesLecteur.ENSUITE))
        assertTrue(jusqua { svc.player.mediaItemCount == n + 2 })
        // Index 1 is right after the current item, which is still the first because play was never
        // called.
        assertEquals(5L, MaRadio.morceauDe(svc.player.getMediaItemAt(1).mediaId))
        // Un fichier inconnu n'ajoute rien.
        envoyer(CommandesLecteur.AJOUTER_FILE, CommandesLecteur.ajouterFile(99, CommandesLecteur.FIN))
        // There is nothing to wait for here, so the main thread runs a short while before the
        // check that the count did not change.
        BancLecture.patienter()
        assertEquals(n + 2, svc.player.mediaItemCount)
        b.release()
    }

    @Test
    fun laMinuterieSePoseSAnnuleEtArreteEnFinDeMorceau() {
        lancer("maradio")
        envoyer(CommandesLecteur.MINUTERIE, CommandesLecteur.minuterie(30))
        val dans = EtatLecture.minuterie.value as Minuterie.Etat.Dans
        assertEquals(30, dans.minutes)
        // The end time is 30 minutes from when the command ran, so the time left when checked
        // falls within that last minute.
        assertTrue(dans.finMs - System.currentTimeMillis() in 29 * 60_000L..30 * 60_000L)
        // Sans minutes : annulée.
        envoyer(CommandesLecteur.MINUTERIE)
        assertEquals(Minuterie.Etat.Aucune, EtatLecture.minuterie.value)
        // Fin du morceau : le lecteur s'arrête après le morceau, puis la minuterie s'efface.
        envoyer(CommandesLecteur.MINUTERIE, CommandesLecteur.minuterie(CommandesLecteur.MIN_FIN_DU_MORCEAU))
        assertTrue(svc.player.pauseAtEndOfMediaItems)
        assertTrue(svc.minuterie.bloqueFondu)
        // Simulates the pause the player reports at the end of an item, which must clear the timer
        // and the pause-at-end flag.
        svc.minuterie.surPause(Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM)
        assertEquals(Minuterie.Etat.Aucune, EtatLecture.minuterie.value)
        assertFalse(svc.player.pauseAtEndOfMediaItems)
        b.release()
    }

    @Test
    fun uneMinuterieEchueMetEnPauseEtRendLeVolume() {
        lancer("maradio")
        svc.player.play()
        // A one-minute timer whose end is 600 ms away; once it expires, the player is paused and
        // the fade block is lifted.
        svc.minuterie.definir(Minuterie.Etat.Dans(System.currentTimeMillis() + 600, 1))
        assertTrue(jusqua { EtatLecture.minuterie.value == Minuterie.Etat.Aucune })
        assertFalse(svc.player.playWhenReady)
        assertFalse(svc.minuterie.bloqueFondu)
        b.release()
    }

    @Test
    fun uneMinuteriePoseePendantLeFonduRendLeVolume() {
        lancer("maradio")
        svc.player.play()
        svc.minuterie.definir(Minuterie.Etat.Dans(System.currentTimeMillis() + 10_000, 1))
        // With the end 10 s away, the fade has already lowered the volume, and switching to end of
        // track must restore it to 1 at once.
        assertTrue(jusqua { svc.player.volume < 1f })
        svc.minuterie.definir(Minuterie.Etat.FinDuMorceau)
        assertEquals(1f, svc.player.volume, 0f)
        b.release()
    }

    @Test
    fun lExtraitSeBasculeEtUneSerieIlliblePasseAuSuivantPuisSArrete() {
        BancLecture.brancher()
        // Toggling the same file twice starts the excerpt, then stops it.
        LecteurExtrait.basculerFichier(app, 7, "file:///absent/a.mp3", 200_000)
        assertEquals("fichier:7", LecteurExtrait.enCours.value)
        LecteurExtrait.basculerFichier(app, 7, "file:///absent/a.mp3", 200_000)
        assertEquals(null, LecteurExtrait.enCours.value)

        LecteurExtrait.lireSerie(app, listOf(
            LecteurExtrait.FichierSerie(8, "file:///absent/b.mp3", 200_000),
            LecteurExtrait.FichierSerie(9, "file:///absent/c.mp3", 200_000),
        ))
        // First of two; both files are absent, so each fails in turn, the series moves on, then
        // ends with nothing playing.
        assertEquals(1 to 2, LecteurExtrait.serieEnCours.value)
        assertTrue(jusqua { LecteurExtrait.serieEnCours.value == null })
        assertEquals(null, LecteurExtrait.enCours.value)
    }
}
