package fr.talraria.acemymusic.ui

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import fr.talraria.acemymusic.Hote
import fr.talraria.acemymusic.MainActivity
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.PlaylistRecue
import fr.talraria.acemymusic.coeur.ServiceCle
import fr.talraria.acemymusic.donnees.DepotPlaylistsRecues
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Réglages, their keys card and the transitions journal (jobs 6, 53, 55), Import (43), Transfert (44) and Playlists reçues (50). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class ReglagesEcransTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun reglagesImportTransfertEtPlaylistsRecuesSOuvrent() {
        Hote.brancherLectureService()
        val app = ApplicationProvider.getApplicationContext<RadiosApp>()
        val recue = PlaylistRecue("Radio Nova", "nova", 1L, listOf(PlaylistRecue.Ligne("Daft Punk", "Around the World", 41L)))
        DepotPlaylistsRecues.de(app).garder(recue)
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            compose.onNodeWithText("Pas maintenant").performClick()

            // Réglages from the home bar: every card of the grid is composed in turn.
            compose.onNodeWithContentDescription("Réglages").performClick()
            compose.waitForIdle()
            compose.onNodeWithText("Paramètres").assertExists()
            (0 until 23).forEach { compose.onNode(hasScrollToIndexAction()).performScrollToIndex(it) }
            compose.onNodeWithText("À propos").assertExists()
            // Avancé: the transitions journal opens from its day summary.
            compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasTestTag("voir-enchainements"))
            compose.onNodeWithTag("voir-enchainements").performClick()
            compose.onNodeWithTag("journal-enchainements").assertExists()
            compose.onNodeWithText("Rien à signaler", substring = true).assertExists()
            compose.onNodeWithText("Fermer").performClick()
            compose.onNodeWithTag("journal-enchainements").assertDoesNotExist()
            // A key asked for by its service opens the keys card on that service.
            Navigation.ouvrir(Destination.cles(ServiceCle.DISCOGS))
            compose.waitForIdle()
            compose.onNodeWithTag("obtenir-discogs").assertExists()

            Navigation.revenirA(Destination.ACCUEIL)
            compose.waitForIdle()
            compose.onNodeWithTag("tuile-import").performClick()
            compose.waitForIdle()
            compose.onNodeWithText("Importer des fichiers").assertExists()
            compose.onNodeWithText("Listes importées").performClick()

            Navigation.ouvrir(Ecran.TRANSFERT)
            compose.waitForIdle()
            compose.onNodeWithText("Scanner le QR code").assertExists()
            compose.onNodeWithText("Appairer").assertExists()

            // A received playlist: its title and the play button for the title found on the phone.
            Navigation.ouvrir(Destination.playlists(PlaylistRecue.cle(recue)))
            compose.waitForIdle()
            compose.onNodeWithText("Radio Nova").assertExists()
            compose.onNodeWithText("▶ Écouter les 1").assertExists()
        }
    }
}
