package fr.talraria.acemymusic

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start, not a test (surefire's default includes skip it): builds MainActivity under Robolectric through
 * RadiosApp from the manifest, runs the main looper, prints the texts on screen and saves a PNG of the window.
 * See README.md for the command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class LaunchApp {
    companion object {
        /** The stand-ins of the outside services (stubs/), started before the app makes its first call. */
        @BeforeClass
        @JvmStatic
        fun servicesFactices() = stubs.ServeurFactice.demarrer()
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun launch() {
        val out = File(System.getProperty("screenshot.dir", "target/screenshots")).apply { mkdirs() }
        Hote.brancherLectureService()
        stubs.LidarrFactice.demarrer()
        // the device's AndroidKeyStore, which Robolectric lacks (keys typed in Réglages are kept through it)
        fr.talraria.acemymusic.donnees.KeystoreEnMemoire.installer()
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            compose.waitForIdle()
            println("=== on screen ===")
            // the screen, then each dialog or popup drawn over it
            compose.onAllNodes(isRoot()).fetchSemanticsNodes().indices.forEach {
                println(compose.onAllNodes(isRoot())[it].printToString(maxDepth = Int.MAX_VALUE))
            }
            val root: View = controller.get().window.decorView
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            val png = File(out, "accueil.png")
            png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("saved ${png.absolutePath} ${bmp.width}x${bmp.height}")
        }
    }
}
