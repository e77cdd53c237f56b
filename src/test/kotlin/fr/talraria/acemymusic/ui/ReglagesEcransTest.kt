package fr.talraria.acemymusic.ui

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import fr.talraria.acemymusic.Hote
import fr.talraria.acemymusic.MainActivity
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.PlaylistRecue
import fr.talraria.acemymusic.coeur.ServiceCle
import fr.talraria.acemymusic.donnees.DepotPlaylistsRecues
import fr.talraria.acemymusic.donnees.KeystoreEnMemoire
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Réglages and their keys card (jobs 53, 55), Import (43), Transfert (44) and Playlists reçues (50). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class ReglagesEcransTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun reglagesImportTransfertEtPlaylistsRecuesSOuvrent() {
        Hote.brancherLectureService()
        KeystoreEnMemoire.installer()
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
            // A key asked for by its service opens the keys card on that service, where a typed key is saved.
            Navigation.ouvrir(Destination.cles(ServiceCle.DISCOGS))
            compose.waitForIdle()
            compose.onNodeWithTag("obtenir-discogs").assertExists()
            compose.onNodeWithTag("champ-cle-discogs").performTextInput("jeton-discogs")
            compose.onNodeWithTag("enregistrer-discogs").performClick()
            compose.onNodeWithText("Jeton gardé sur ce téléphone seulement, chiffré.").assertExists()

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

            // A received playlist opens from its card: the play button for the title found on the phone, each title.
            Navigation.ouvrir(Destination.playlists())
            compose.waitForIdle()
            compose.onNodeWithContentDescription("Playlist Radio Nova, 1 fichiers").performClick()
            compose.waitForIdle()
            compose.onNodeWithText("▶ Écouter les 1").assertExists()
            compose.onNodeWithText("Daft Punk — Around the World").assertExists()
        }
    }
}
