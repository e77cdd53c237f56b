package fr.talraria.acemymusic.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import fr.talraria.acemymusic.Hote
import fr.talraria.acemymusic.MainActivity
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.attendre
import fr.talraria.acemymusic.coeur.CaseTypographique
import fr.talraria.acemymusic.coeur.CleTitre
import fr.talraria.acemymusic.coeur.PochetteIntegree
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.ServeurFactice

/**
 * The track sheet of a library file (job 16), through the stand-ins of MusicBrainz, the Cover Art Archive, Wikidata
 * and Wikipédia (stubs/).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class FicheTitreTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun services() = ServeurFactice.demarrer()
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun laFicheDuFichierMontreCreditsWikipediaAutresTitresAlbumsEtPochette() {
        MediaStoreFactice.installer()
        Hote.brancherLectureService()
        val app = ApplicationProvider.getApplicationContext<RadiosApp>()
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controleur ->
            compose.onNodeWithText("Pas maintenant").performClick()
            app.locaux.rescanner()
            compose.waitUntil(10_000) { app.locaux.fiche(MediaStoreFactice.ID) != null }
            // What a title found by Rechercher opens (the search itself rests on Recherche's blank patterns).
            Navigation.ouvrir(Destination.ficheTitre("Daft Punk", "Around the World", MediaStoreFactice.ID))

            compose.attendre("Thomas Bangalter")
            compose.onNodeWithText("Homework (album, 1997)").assertExists()
            compose.onNodeWithText("Wikipédia").performClick()
            compose.attendre("Around the World est une chanson")
            compose.onNodeWithText("Autres titres").performClick()
            compose.attendre("Da Funk")
            compose.onNodeWithText("Albums").performClick()
            compose.attendre("sur 4 présents")
            compose.onNodeWithTag("album-premiere").assertExists()

            // The header's cover is the picture of the first release, neither the initials box nor an empty square.
            val vue = controleur.get().window.decorView
            val initiales = CaseTypographique.couleurCase(CleTitre.cleAime("Daft Punk", "Around the World"), "Around the World")
            compose.waitUntil(10_000) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
                val (pochette, fond) = pixels(vue)
                pochette != fond && pochette != initiales
            }
            // What the Fichier tab says of the cover (the tab itself stops on ProvenanceFichier's blank video-id pattern).
            val decision = runBlocking { app.corrections.decisionPochette(app.locaux.fiche(MediaStoreFactice.ID)!!) }
            assertEquals(PochetteIntegree.SANS_POCHETTE, decision.raison)
        }
    }

    /** The colour near the top left of the header's cover, and that of the screen beside it. */
    private fun pixels(vue: View): Pair<Int, Int> {
        val b = compose.onNodeWithTag("pochette-fiche").fetchSemanticsNode().boundsInWindow
        val image = Bitmap.createBitmap(vue.width, vue.height, Bitmap.Config.ARGB_8888).also { vue.draw(Canvas(it)) }
        return image.getPixel((b.left + b.width / 6).toInt(), (b.top + b.height / 6).toInt()) to
            image.getPixel((b.right + 4).toInt(), (b.top + b.height / 6).toInt())
    }
}
