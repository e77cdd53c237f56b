package fr.talraria.acemymusic.ui

import android.content.pm.PackageManager
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import fr.talraria.acemymusic.Hote
import fr.talraria.acemymusic.MainActivity
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.PlaylistRecue
import fr.talraria.acemymusic.coeur.ServiceCle
import fr.talraria.acemymusic.coeur.TagsConnus
import fr.talraria.acemymusic.donnees.DepotEmpreintesAcoustid
import fr.talraria.acemymusic.donnees.DepotPlaylistsRecues
import fr.talraria.acemymusic.donnees.KeystoreEnMemoire
import fr.talraria.acemymusic.donnees.MediaEssai
import fr.talraria.acemymusic.donnees.RattrapageAcoustidWorker
import fr.talraria.acemymusic.donnees.Travail
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.Catalogue
import stubs.CatalogueAcoustid
import stubs.ServeurFactice

/** Réglages, their keys card and the transitions journal (jobs 6, 53, 55), Import (43), Transfert (44) and Playlists
 * reçues (50); the Réglages cards of the AcoustID catch-up (24), the tags checked (36) and known (38), the webRadio
 * take-over and À propos. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class ReglagesEcransTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun services() = ServeurFactice.demarrer()
    }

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
            (0 until 26).forEach { compose.onNode(hasScrollToIndexAction()).performScrollToIndex(it) }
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

            // A received playlist opens from its card: the play button for the title found on the phone, each title.
            Navigation.ouvrir(Destination.playlists())
            compose.waitForIdle()
            compose.onNodeWithContentDescription("Playlist Radio Nova, 1 fichiers").performClick()
            compose.waitForIdle()
            compose.onNodeWithText("▶ Écouter les 1").assertExists()
            compose.onNodeWithText("Daft Punk — Around the World").assertExists()
        }
    }

    @Test
    fun lesCartesDesReglagesFontLeurTravail() {
        MediaStoreFactice.installer()
        KeystoreEnMemoire.installer()
        Hote.brancherLectureService()
        val app = ApplicationProvider.getApplicationContext<RadiosApp>()
        // Under Robolectric the startup provider does not create WorkManager.
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
        // A fingerprint computed earlier and not looked up yet.
        val sha = MediaEssai.semerEmpreinte(app)
        Robolectric.buildActivity(MainActivity::class.java).setup().use { activite ->
            compose.onNodeWithText("Pas maintenant").performClick()
            app.locaux.rescanner()
            compose.waitUntil(10_000) { app.locaux.fiche(MediaStoreFactice.ID) != null }
            val connus = TagsConnus("Around the World", "Daft Punk", "Homework")
            runBlocking { app.tagsConnus.garder(mapOf(MediaStoreFactice.ID to connus)) }
            compose.onNodeWithContentDescription("Réglages").performClick()
            compose.waitForIdle()
            // The settings' grid (the sheets opened below have grids of their own).
            val grille = compose.onAllNodes(hasScrollToIndexAction()).onFirst()

            // Saving the AcoustID key schedules the fingerprint catch-up, which, run, looks the pending fingerprint up.
            compose.onNodeWithTag("champ-cle-acoustid").performTextInput(CatalogueAcoustid.CLE)
            compose.onNodeWithTag("enregistrer-acoustid").performClick()
            val travaux = WorkManager.getInstance(app).getWorkInfosForUniqueWork(RattrapageAcoustidWorker.TACHE).get()
            assertEquals(WorkInfo.State.ENQUEUED, travaux.single().state)
            runBlocking { RattrapageAcoustidWorker(app, Travail.parametres()).doWork() }
            assertEquals(Catalogue.eAroundTheWorld.id, DepotEmpreintesAcoustid.de(app).parSha256(sha)?.recordingMbid)
            // The Discogs token has its entry in the keys card.
            compose.onNodeWithTag("vers-cle-discogs").performClick()
            compose.waitForIdle()
            compose.onNodeWithTag("champ-cle-discogs").performTextInput("jetonDiscogs42")
            compose.onNodeWithTag("enregistrer-discogs").performClick()
            assertEquals("jetonDiscogs42", app.clesLocales.cle(ServiceCle.DISCOGS))

            // Tags connus: the card opens the list of the tags kept in the app.
            grille.performScrollToNode(hasTestTag("action-tags-connus"))
            compose.onNodeWithTag("action-tags-connus").performClick()
            compose.onNodeWithTag("fermer-tags-connus").performClick()
            compose.waitForIdle()

            // The data-saver switch.
            grille.performScrollToNode(hasText("Économiser les données", substring = true))
            val ligne = compose.onNodeWithText("Économiser les données", substring = true).fetchSemanticsNode().boundsInRoot
            val surLaLigne = SemanticsMatcher("sur la même ligne") { it.boundsInRoot.center.y in ligne.top..ligne.bottom }
            compose.onNode(isToggleable() and surLaLigne).performClick()
            assertFalse(app.sobriete.econome.value)

            // Taking over webRadio's data starts once the permission is granted (here webRadio is not installed).
            grille.performScrollToNode(hasText("Reprendre les données"))
            compose.onNodeWithText("Reprendre les données").performClick()
            val demande = shadowOf(activite.get()).lastRequestedPermission
            val accordee = intArrayOf(PackageManager.PERMISSION_GRANTED)
            activite.get().onRequestPermissionsResult(demande.requestCode, demande.requestedPermissions, accordee)
            compose.waitUntil(10_000) {
                compose.onAllNodes(hasText("Reprise interrompue", substring = true)).fetchSemanticsNodes().isNotEmpty()
            }

            // À propos: what's new and the checks.
            grille.performScrollToNode(hasTestTag("a-propos-verifications"))
            compose.onNodeWithTag("a-propos-verifications").performClick()
            compose.onNodeWithTag("feuille-verifications").assertExists()
            compose.onNodeWithTag("a-propos-quoi-de-neuf").performClick()
            compose.onNodeWithTag("feuille-quoi-de-neuf").assertExists()

            // The file's tags are not checked yet: the card offers the pass (not started here: it opens Corriger, whose
            // tag clean-up stops on the blank licence pattern).
            grille.performScrollToNode(hasTestTag("carte-non-controles"))
            compose.waitUntil(10_000) {
                compose.onAllNodes(hasTestTag("commencer-controle")).fetchSemanticsNodes().isNotEmpty()
            }
            compose.onNode(hasText("1") and hasAnyAncestor(hasTestTag("carte-non-controles"))).assertExists()
        }
    }
}
