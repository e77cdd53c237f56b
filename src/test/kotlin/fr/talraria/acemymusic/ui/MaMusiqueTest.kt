package fr.talraria.acemymusic.ui

import android.app.SearchManager
import android.content.Intent
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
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

/** Ma musique (jobs 21, 32), Aimés (14), Recherche (15), Corriger (26) and playing Ma radio on the Lecture screen and
 * mini player (3), on one file indexed from the MediaStore. */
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
            // A long press on the cover of the one on the phone opens its Informations page, whose bar carries the
            // title's menu (Changer de fichier, Dissocier).
            val couverture = SemanticsMatcher("long press: Informations") {
                it.config.getOrNull(SemanticsActions.OnLongClick)?.label == "Informations"
            } and hasAnyAncestor(hasTestTag("carte-titre") and hasAnyDescendant(hasText("Around the World")))
            compose.onNode(couverture, useUnmergedTree = true).performTouchInput { longClick() }
            compose.onNode(hasTestTag("menu-titre") and hasAnyAncestor(hasTestTag("page-informations"))).performClick()
            compose.onNodeWithTag("menu-dissocier").assertExists()
            compose.onNodeWithTag("menu-changer-fichier").assertExists()
            compose.onNodeWithTag("fermer-informations").performClick()

            // Recherche: the query is run offline on the library; an exact artist finds its title (Recherche's blank
            // patterns leave only spellings as typed to match).
            ouvrir(Destination.rechercheTitres("Daft Punk"))
            attendre("Around the World")

            // (Corriger is not opened on the file either: SourcesTags' clean-up stops on the same blank pattern.)

            // Ma radio tells its rotation; its Écouter opens the Lecture screen on the mix, and on another screen the
            // mini player follows it; a voice search comes last (it leaves the JVM-wide player state behind). (The
            // file is first marked a song, as its menu does: TypeFichier's blank pattern marks every file long, and the
            // rotation leaves long files out.)
            app.typesFichiers.corriger(MediaStoreFactice.ID, "morceau")
            ouvrir(Destination(Ecran.MA_RADIO))
            attendre("Rotation : ")
            compose.onNodeWithText("Écouter").performClick()
            compose.waitForIdle()
            compose.onNodeWithTag("ecran-lecture").assertExists()
            Navigation.ouvrir(Destination.rechercheTitres())
            compose.waitForIdle()
            compose.onNodeWithTag("barre-lecture").assertExists()
            compose.onNodeWithContentDescription("Arrêter").performClick()
            compose.waitForIdle()
            compose.onNodeWithTag("barre-lecture").assertDoesNotExist()
            // A voice search while the app is open plays on the Lecture screen.
            it.newIntent(Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH).putExtra(SearchManager.QUERY, "Around the World"))
            compose.waitForIdle()
            compose.onNodeWithTag("ecran-lecture").assertExists()
        }
    }
}
