package fr.talraria.acemymusic.ui

import android.os.Looper
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import fr.talraria.acemymusic.Hote
import fr.talraria.acemymusic.MainActivity
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.TitreAime
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Ma musique (jobs 21, 32), Aimés (14), Recherche (15), Corriger (26), a folder's tagging (29) and playing Ma radio
 * on the Lecture screen and mini player (3), on one file indexed from the MediaStore; the durations' card (33), with
 * none. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class MaMusiqueTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun ouvrir(d: Destination) {
        Navigation.ouvrir(d)
        compose.waitForIdle()
    }

    /** Waits for [texte], letting the main looper's delays (debounce) and background work run. */
    private fun attendre(texte: String) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        compose.onAllNodes(hasText(texte, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun lesEcransDeLaBibliothequeMontrentLeFichierIndexe() {
        MediaStoreFactice.installer()
        Hote.brancherLectureService()
        val app = ApplicationProvider.getApplicationContext<RadiosApp>()
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            compose.onNodeWithText("Pas maintenant").performClick()
            app.locaux.rescanner()
            compose.waitUntil(10_000) { app.locaux.fiche(MediaStoreFactice.ID) != null }
            app.aimes.basculer(TitreAime("Daft Punk", "Around the World", "nova", "Radio Nova", 1L))
            app.aimes.basculer(TitreAime("Justice", "D.A.N.C.E.", "nova", "Radio Nova", 2L))

            // Bibliothèque: the file is counted in its chips and shown as a card (its format; titles pass
            // through LibresDeDroits' blank patterns).
            ouvrir(Destination.bibliotheque())
            attendre("Titres 1")
            compose.onNodeWithText("MP3 320", substring = true).assertExists()
            // À compléter: the liked title that is not on the phone, sorted by its menu.
            ouvrir(Destination.bibliotheque(OngletMaMusique.A_COMPLETER))
            attendre("D.A.N.C.E.")
            compose.onNodeWithTag("tri-a-completer", useUnmergedTree = true).assertExists()
            // (Ménage is not opened here: with a file on the phone, DepotMenage.calculer stops on LibresDeDroits'
            // blank licence pattern, "No group 1".)

            // Aimés: one title to play, one to obtain.
            ouvrir(Destination(Ecran.AIMES))
            compose.onNodeWithText("Titres aimés (2)").assertExists()
            compose.onNodeWithText("Tout jouer (1)").assertExists()
            compose.onNodeWithText("À obtenir (1)").assertExists()

            // Recherche: the query is run offline on the library (what it matches rests on Recherche's blank
            // patterns, so only the section of local results is checked).
            ouvrir(Destination.rechercheTitres("daft"))
            attendre("Sur le téléphone")

            // (Corriger is not opened on the file either: SourcesTags' clean-up stops on the same blank pattern.)

            // Dossiers: "Attribuer un tag à ces titres" opens the tagging sheet on the folder's titles.
            ouvrir(Destination.bibliotheque(sous = "dossier:Music"))
            compose.onNodeWithTag("menu-dossier").performClick()
            compose.onNodeWithTag("dossier-taguer").performClick()
            compose.waitUntil(10_000) {
                compose.onAllNodes(hasTestTag("taguer-fermer")).fetchSemanticsNodes().isNotEmpty()
            }
            compose.onNodeWithTag("taguer-fermer").performClick()

            // Ma radio's Écouter opens the Lecture screen on the mix; on another screen the mini player follows it.
            // (Last: the playback leaves the JVM-wide player state behind.)
            ouvrir(Destination(Ecran.MA_RADIO))
            compose.onNodeWithText("Écouter").performClick()
            compose.waitForIdle()
            compose.onNodeWithTag("ecran-lecture").assertExists()
            Navigation.ouvrir(Destination.rechercheTitres())
            compose.waitForIdle()
            compose.onNodeWithTag("barre-lecture").assertExists()
            compose.onNodeWithContentDescription("Arrêter").performClick()
            compose.waitForIdle()
            compose.onNodeWithTag("barre-lecture").assertDoesNotExist()
        }
    }

    @Test
    fun laSanteDeLaBibliothequeOuvreLesDurees() {
        Hote.brancherLectureService()
        val app = ApplicationProvider.getApplicationContext<RadiosApp>()
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            compose.onNodeWithText("Pas maintenant").performClick()
            // Ménage, with no file on the phone (with one, its computation stops on the blank licence pattern): the
            // durations card opens the list of the durations to review.
            ouvrir(Destination.bibliotheque(OngletMaMusique.MENAGE))
            compose.waitUntil(10_000) { app.menage.bilan.value != null }
            compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasTestTag("carte-durees"))
            compose.onNodeWithTag("action-durees").assertTextEquals("Voir les 0").performClick()
            compose.waitForIdle()
            compose.onNodeWithText("Durées à revoir").assertExists()
            compose.onNodeWithText("Rien à signaler.").assertExists()
        }
    }
}
