@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package fr.talraria.acemymusic.ui

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import fr.talraria.acemymusic.Hote
import fr.talraria.acemymusic.MainActivity
import fr.talraria.acemymusic.attendre
import fr.talraria.acemymusic.coeur.LectureChezMoi
import fr.talraria.acemymusic.donnees.DepotDogmazic
import fr.talraria.acemymusic.donnees.KeystoreEnMemoire
import fr.talraria.acemymusic.lecture.BancLecture
import fr.talraria.acemymusic.lecture.EtatLecture
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.DogmazicFactice
import stubs.ServeurFactice

/** Ma radio (job 2), the Lecture screen of a title playing (3), Thèmes (12) and Découvertes (18, against the
 * stand-ins of stubs/); playing Ma radio is in MaMusiqueTest. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class EcouteEcransTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun services() = ServeurFactice.demarrer()
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun maRadioSeCreeEtSeSupprime() {
        Hote.brancherLectureService()
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            compose.onNodeWithText("Pas maintenant").performClick()
            compose.onNodeWithTag("tuile-ma-radio").performClick()
            compose.waitForIdle()

            // The new radio is listed and shown in the mix's card, whose Supprimer deletes it.
            compose.onNodeWithText("Créer une radio").performClick()
            compose.onAllNodesWithText("Mon mix 2").assertCountEquals(2)
            compose.onNodeWithText("Supprimer").performClick()
            compose.waitForIdle()
            compose.onAllNodesWithText("Mon mix 2").assertCountEquals(0)
            compose.onAllNodesWithText("Mon mix").assertCountEquals(2)
        }
    }

    @Test
    fun themesEtDecouvertesSOuvrentDepuisLAccueil() {
        KeystoreEnMemoire.installer()
        // DepotDogmazic keeps the first Application it is given for the whole JVM, and with it the key read through the
        // keystore just emptied: a rerun of this test starts without it.
        DepotDogmazic::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        ServeurFactice.demarrer()
        Hote.brancherLectureService()
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            compose.onNodeWithText("Pas maintenant").performClick()
            compose.onNodeWithTag("tuile-themes").performClick()
            compose.waitForIdle()
            compose.onNodeWithTag("ecran-themes").assertExists()
            compose.onNodeWithText("1 · Thème").assertExists()
            compose.onNodeWithContentDescription("Retour").performClick()
            compose.waitForIdle()
            // Découvertes: its sources are offered; « Ajouter une clé » opens the Dogmazic key panel, and with the key
            // saved there the genres come, and a genre's titles.
            compose.onNodeWithTag("tuile-decouvertes").performClick()
            compose.waitForIdle()
            compose.onNodeWithText("Dogmazic").assertExists()
            compose.onNodeWithText("Internet Archive").assertExists()
            compose.onNodeWithText("Ajouter une clé").performClick()
            compose.waitForIdle()
            compose.onNodeWithTag("champ-cle-dogmazic").performTextInput(DogmazicFactice.CLES.first())
            compose.onNodeWithTag("enregistrer-dogmazic").performClick()
            compose.onNodeWithContentDescription("Retour").performClick()
            compose.attendre("Rock")
            compose.onNodeWithText("Rock").performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Rock · ", substring = true).fetchSemanticsNodes().size == 3 }
            val titres = compose.onAllNodesWithText("▶ ", substring = true).fetchSemanticsNodes()
                .map { it.config[SemanticsProperties.Text].first().text.removePrefix("▶ ") }
            // A card's ▶ plays its title to the end, then the next one.
            compose.onNodeWithText("▶ ${titres[0]}").performClick()
            val fin = System.currentTimeMillis() + 30_000
            while (compose.onAllNodesWithText("♪ ${titres[1]}").fetchSemanticsNodes().isEmpty() && System.currentTimeMillis() < fin) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(10)
            }
            compose.onNodeWithText("♪ ${titres[1]}").assertExists()
        }
    }

    @Test
    fun lesDecouvertesSansCleRetirentLaCategorieApresUneRotation() {
        ServeurFactice.demarrer()
        Hote.brancherLectureService()
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            compose.onNodeWithText("Pas maintenant").performClick()
            compose.onNodeWithTag("tuile-decouvertes").performClick()
            compose.onNodeWithText("ccMixter").performClick()
            compose.onNodeWithText("rock").performClick()
            // Without a Dogmazic key, the category drawn in ccMixter is drawn again after a rotation.
            compose.attendre("▶ ")
            it.recreate()
            compose.attendre("▶ ")
        }
    }

    @Test
    fun laFileRetireChaqueEntreeBalayee() {
        val svc = BancLecture.brancher()
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            compose.onNodeWithText("Pas maintenant").performClick()
            svc.player.setMediaItems(runBlocking { svc.maRadioFile(LectureChezMoi.id(listOf(1, 2, 3, 4)), nouveau = true) })
            svc.player.play()
            val avant = BancLecture.file(svc)
            compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("barre-lecture")).fetchSemanticsNodes().isNotEmpty() }
            Navigation.ouvrir(Ecran.LECTURE)
            compose.onNodeWithTag("bouton-file").performClick()
            // Two entries swiped away one after the other: the second swipe removes the entry it is made on.
            repeat(2) {
                val titre = svc.player.getMediaItemAt(1).mediaMetadata.title.toString()
                compose.onNode(hasText(titre) and hasAnyAncestor(hasTestTag("liste-file"))).performTouchInput { swipeRight() }
                compose.waitForIdle()
            }
            assertEquals(listOf(avant[0], avant[3]), BancLecture.file(svc))
        }
        BancLecture.fermer()
    }

    @Test
    fun laLectureMontreUnePochetteEtSesCommandes() {
        BancLecture.brancher()
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            compose.onNodeWithText("Pas maintenant").performClick()
            compose.onNodeWithTag("tuile-ma-radio").performClick()
            compose.onNodeWithText("Écouter « Mon mix »").performClick()
            compose.waitForIdle()
            compose.onNodeWithText("Nouveautés dance").performClick()
            compose.waitForIdle()
            compose.onNodeWithText("Lire").performClick()
            BancLecture.jusqua { EtatLecture.titre.value != null }
            compose.waitForIdle()
            // One cover on the screen (the mini player below has its own), and the controls above the fold.
            // (A mood's mix has no cover image: its logo stands for it.)
            assertTrue(compose.onAllNodes(hasContentDescription("Jaquette") and hasAnyAncestor(hasTestTag("ecran-lecture")))
                .fetchSemanticsNodes().size <= 1)
            compose.onNodeWithTag("commandes-lecture").assertIsDisplayed()
        }
        BancLecture.fermer()
    }
}
