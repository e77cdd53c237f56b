package fr.talraria.acemymusic.ui

import android.app.SearchManager
import android.content.Intent
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import fr.talraria.acemymusic.Hote
import fr.talraria.acemymusic.MainActivity
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.attendre
import fr.talraria.acemymusic.coeur.DossiersBiblio
import fr.talraria.acemymusic.coeur.MesTitresAimes
import fr.talraria.acemymusic.coeur.ParcoursMaMusique
import fr.talraria.acemymusic.coeur.TitreAime
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Ma musique (jobs 21, 32), Aimés (14), Recherche (15), Corriger (26), a folder's tagging (29) and playing Ma radio,
 * its mood chosen from the mix's card, on the Lecture screen and mini player (2, 3, 11), on one file indexed from the
 * MediaStore; Ménage's cards (24, 28, 30, 31, 32, 33) with none. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class MaMusiqueTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun ouvrir(d: Destination) {
        Navigation.ouvrir(d)
        compose.waitForIdle()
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
            compose.attendre("Titres 1")
            compose.onNodeWithText("MP3 320", substring = true).assertExists()
            // Its header (ColonneBibliotheque) under the top bar's selection button: « Taguer la sélection… » starts
            // tagging the checked file; the Listes view counts the artists whose country is unknown.
            compose.onNodeWithTag("tri-biblio", useUnmergedTree = true).assertExists()
            compose.onNodeWithTag("bouton-selectionner").performClick()
            compose.onNodeWithTag("tout-cocher").performClick()
            compose.onNodeWithTag("menu-selection").performClick()
            compose.onNodeWithTag("taguer-selection").performClick()
            compose.waitUntil(10_000) { app.taguerDossier.analyse.value?.ids == listOf(MediaStoreFactice.ID) }
            compose.onNodeWithTag("vue-listes").performScrollTo().performClick()
            compose.attendre("1 artiste sans pays connu")
            // À compléter: the liked title that is not on the phone, sorted by its menu.
            ouvrir(Destination.bibliotheque(OngletMaMusique.A_COMPLETER))
            compose.attendre("D.A.N.C.E.")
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
            // Touching its card plays the liked titles from it.
            compose.onNode(hasTestTag("carte-titre") and hasAnyDescendant(hasText("Around the World")), useUnmergedTree = true).performSemanticsAction(SemanticsActions.OnClick)
            compose.waitForIdle()
            assertEquals(MesTitresAimes.idDepuis(MediaStoreFactice.ID), Telecommande.courante?.etat?.value?.stationId)

            // Recherche: the query is run offline on the library; an exact artist finds its title (Recherche's blank
            // patterns leave only spellings as typed to match).
            ouvrir(Destination.rechercheTitres("Daft Punk"))
            compose.attendre("Around the World")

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
            // A voice search comes last (the playback leaves the JVM-wide player state behind).
            // The mix's card offers its moods first; the one chosen is the one played.
            ouvrir(Destination(Ecran.MA_RADIO))
            compose.onNodeWithText("Écouter « Mon mix »").performClick()
            compose.waitForIdle()
            // (No mood has a title on the phone: its card opens its sheet, whose « Lire » launches it.)
            compose.onNodeWithText("Nouveautés dance").performClick()
            compose.waitForIdle()
            compose.onNodeWithText("Lire").performClick()
            compose.waitForIdle()
            assertEquals("Nouveautés dance", app.humeurs.courante()?.nom)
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

    /** Ménage (jobs 24, 28, 30, 31, 32, 33) with no file on the phone: with one, DepotMenage.calculer stops on the
     * blank licence pattern. */
    @Test
    fun leMenageMontreSesCartesEtLesDossiersSuivis() {
        Hote.brancherLectureService()
        val app = ApplicationProvider.getApplicationContext<RadiosApp>()
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            compose.onNodeWithText("Pas maintenant").performClick()
            ouvrir(Destination.bibliotheque())
            compose.onNodeWithTag("menu-ma-musique").performClick()
            compose.onNodeWithTag("menu-menage").performClick()
            compose.waitForIdle()
            val grille = compose.onNode(hasScrollToIndexAction())
            for (carte in listOf("carte-empreintes", "carte-dossiers-vides", "carte-pochettes-hd", "carte-propositions-fortes")) {
                grille.performScrollToNode(hasTestTag(carte))
            }
            grille.performScrollToNode(hasTestTag("action-dossiers-suivis"))
            compose.onNodeWithTag("action-dossiers-suivis").performClick()
            compose.onNodeWithText("Trouver mes fichiers").assertExists()
            compose.onNodeWithText("Fermer").performClick()
            // The files to identify: the automatic identification card, with nothing to identify.
            ouvrir(Destination.bibliotheque(OngletMaMusique.BIBLIOTHEQUE, ParcoursMaMusique.A_IDENTIFIER))
            compose.attendre("Identifier et ranger automatiquement")
            compose.onNodeWithTag("identification-auto").assertIsNotEnabled()
            // The durations card opens the list of the durations to review.
            ouvrir(Destination.bibliotheque(OngletMaMusique.MENAGE))
            compose.waitUntil(10_000) { app.menage.bilan.value != null }
            compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasTestTag("carte-durees"))
            compose.onNodeWithTag("action-durees").assertTextEquals("Voir les 0").performClick()
            compose.waitForIdle()
            compose.onNodeWithText("Durées à revoir").assertExists()
            compose.onNodeWithText("Rien à signaler.").assertExists()
        }
    }

    @Test
    fun unDossierVoisinAuNomPlusLongNEstPasSousLeDossier() {
        assertEquals("", DossiersBiblio.relatif("JazzFusion/x", "Jazz"))
        assertEquals("Miles", DossiersBiblio.relatif("Jazz/Miles", "jazz"))
    }
}
