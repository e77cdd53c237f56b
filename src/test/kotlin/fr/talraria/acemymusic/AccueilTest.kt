/*
 * Checks, under Robolectric, that the home screen reached through MainActivity shows a tile for
 * each listed destination and that opening one leaves the home screen.
 */
package fr.talraria.acemymusic

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The start as LaunchApp makes it: RadiosApp from the manifest, MainActivity, the home screen's tiles. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AccueilTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun lAccueilMontreSesTuilesEtEnOuvreUne() {
        // The playback service is created and bound before the activity starts, so the media
        // controller finds a binder.
        Hote.brancherLectureService()
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            compose.onNodeWithText("Pas maintenant").performClick()
            // Tiles are looked up in the unmerged tree, where tags set inside a merged clickable
            // node stay visible.
            listOf("ma-musique", "aimes", "ma-radio", "themes", "decouvertes", "import", "transfert", "recherche", "lecture")
                .forEach { compose.onNodeWithTag("tuile-$it", useUnmergedTree = true).assertExists() }
            compose.onNodeWithTag("tuile-themes").performClick()
            compose.waitForIdle()
            // Once the click has settled, the themes tile no longer exists, which shows that
            // navigation left the home screen.
            compose.onNodeWithTag("tuile-themes").assertDoesNotExist()
        }
    }
}
