/*
 * Checks the keep-screen-on rule through a real MainActivity. The test sets app.reglages, plays a
 * Ma radio queue on the BancLecture service, and reads both the EcranAllumeEtat.actif flag and the
 * keepScreenOn attributes in the window's view tree. The charge-only setting is on before
 * playback, so the flag must stay false at first. Turning that setting off must raise the flag,
 * and pausing must drop it again.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package fr.talraria.acemymusic.lecture

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import fr.talraria.acemymusic.MainActivity
import fr.talraria.acemymusic.coeur.ModeEcranAllume
import fr.talraria.acemymusic.lecture.BancLecture.app
import fr.talraria.acemymusic.lecture.BancLecture.jusqua
import fr.talraria.acemymusic.ui.EcranAllumeEtat
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** L'écran reste allumé pendant la lecture, selon le réglage, tant que l'appli est devant. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class EcranAllumeTest {
    /**
     * createEmptyComposeRule launches no activity: Robolectric builds MainActivity below, and the
     * rule is only used to find nodes and wait for idle.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun fermer() = BancLecture.fermer()

    @Test
    fun lEcranResteAllumePendantLaLectureSelonLeReglage() {
        app.reglages.changerEcranAllume(ModeEcranAllume.TOUJOURS)
        app.reglages.changerEcranAllumeCharge(true)
        val svc = BancLecture.brancher()
        Robolectric.buildActivity(MainActivity::class.java).setup().use { activite ->
            compose.onNodeWithText("Pas maintenant").performClick()
            // The root of the window's views, searched after each state change for a keepScreenOn
            // attribute.
            val vue = activite.get().window.decorView
            svc.player.setMediaItems(runBlocking { svc.maRadioFile("maradio", nouveau = true) })
            svc.player.play()
            // « En charge seulement », sans alimentation : rien.
            compose.waitForIdle()
            assertFalse(EcranAllumeEtat.actif.value)
            app.reglages.changerEcranAllumeCharge(false)
            // waitForIdle runs inside the block, so composition settles before each read of the
            // flag.
            assertTrue(jusqua { compose.waitForIdle(); EcranAllumeEtat.actif.value })
            // The flag alone is not enough: some view in the window must actually carry
            // keepScreenOn.
            assertTrue(vue.findViewWithKeepScreenOn())
            // La pause relâche l'écran.
            svc.player.pause()
            assertTrue(jusqua { compose.waitForIdle(); !EcranAllumeEtat.actif.value })
            assertFalse(vue.findViewWithKeepScreenOn())
        }
    }

    /**
     * Depth-first search that is true as soon as this view or any descendant has keepScreenOn; any
     * stops at the first match.
     */
    private fun android.view.View.findViewWithKeepScreenOn(): Boolean =
        keepScreenOn || (this is android.view.ViewGroup && (0 until childCount).any { getChildAt(it).findViewWithKeepScreenOn() })
}
