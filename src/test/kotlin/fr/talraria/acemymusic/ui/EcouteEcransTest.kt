package fr.talraria.acemymusic.ui

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import fr.talraria.acemymusic.Hote
import fr.talraria.acemymusic.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Ma radio (job 2), Thèmes (12) and Découvertes (18); playing Ma radio is in MaMusiqueTest. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class EcouteEcransTest {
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
        Hote.brancherLectureService()
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            compose.onNodeWithText("Pas maintenant").performClick()
            compose.onNodeWithTag("tuile-themes").performClick()
            compose.waitForIdle()
            compose.onNodeWithTag("ecran-themes").assertExists()
            compose.onNodeWithText("1 · Thème").assertExists()
            compose.onNodeWithContentDescription("Retour").performClick()
            compose.waitForIdle()
            // Découvertes (no network here): its sources and categories are offered.
            compose.onNodeWithTag("tuile-decouvertes").performClick()
            compose.waitForIdle()
            compose.onNodeWithText("Dogmazic").assertExists()
            compose.onNodeWithText("Internet Archive").assertExists()
        }
    }
}
