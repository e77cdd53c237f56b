/*
 * Tests ListenBrainz listen submission. The pure tests cover when a play counts, the bounded and
 * de-duplicating queue with its batches and retry interval, the JSON body, how HTTP status maps to
 * an outcome, and the token format check. The Robolectric test drives the real UI against the
 * local test server started once for the class. It enters and saves a token, turns sending on,
 * checks the token, records two plays, sends them and compares what the server received.
 */
package fr.talraria.acemymusic.coeur

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import fr.talraria.acemymusic.Hote
import fr.talraria.acemymusic.MainActivity
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.attendre
import fr.talraria.acemymusic.donnees.KeystoreEnMemoire
import fr.talraria.acemymusic.ui.Destination
import fr.talraria.acemymusic.ui.Navigation
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.ListenBrainzFactice
import stubs.ServeurFactice

/** ListenBrainz (job 54) : politique d'écoute, file, lots et réponses ; jeton vérifié et écoutes envoyées. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class ListenBrainzTest {
    /**
     * Starts the local services once before any test, so the UI test has a server to send to.
     */
    companion object {
        @BeforeClass
        @JvmStatic
        fun services() = ServeurFactice.demarrer()
    }

    /**
     * Empty rule: the test builds the activity itself, and the rule only finds and clicks nodes.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Listens differ by title and timestamp, so each index makes a distinct entry.
     */
    private fun ecoute(i: Int) = ListenBrainz.Ecoute("Air", "Titre $i", le = 1_000L + i)

    @Test
    fun uneEcouteCompteApresLaMoitieDuMorceauPlafonneeA4Min() {
        // With entier true, 30 s counts even on a 600 s track. Otherwise the threshold is half the
        // length (90 s for 180 s), capped at 240 s; the cap also applies when the length is 0.
        assertFalse(ListenBrainz.compte(29.0, 60_000, entier = true))
        assertTrue(ListenBrainz.compte(30.0, 600_000, entier = true))
        assertFalse(ListenBrainz.compte(89.0, 180_000, entier = false))
        assertTrue(ListenBrainz.compte(90.0, 180_000, entier = false))
        assertFalse(ListenBrainz.compte(239.0, 0, entier = false))
        assertTrue(ListenBrainz.compte(240.0, 3_600_000, entier = false))
    }

    @Test
    fun laFileDedoublonneBorneEtEnvoieParLots() {
        var f = ListenBrainz.FileEcoutes()
        // Adding FILE_MAX + 3 keeps the newest FILE_MAX, so the three oldest drop and ecoute(3)
        // comes first. Re-adding a present listen, or one with a blank title, returns the same
        // instance.
        repeat(ListenBrainz.FILE_MAX + 3) { f = f.ajouter(ecoute(it)) }
        assertEquals(ListenBrainz.FILE_MAX, f.taille)
        assertEquals(ecoute(3), f.ecoutes.first())
        assertSame(f, f.ajouter(ecoute(10)))
        assertSame(f, f.ajouter(ecoute(99_999).copy(titre = " ")))
        // lot takes LOT listens. After sending, that batch leaves a queue that had gained one more
        // listen, and the next send waits INTERVALLE_S seconds from maintenant.
        val lot = f.lot()
        assertEquals(ListenBrainz.LOT, lot.size)
        val apres = f.ajouter(ecoute(99_998)).apresEnvoi(lot, maintenant = 50_000)
        assertEquals(ListenBrainz.FILE_MAX + 1 - ListenBrainz.LOT, apres.taille)
        assertFalse(apres.aEnvoyer(50_000 + ListenBrainz.INTERVALLE_S - 1))
        assertTrue(apres.aEnvoyer(50_000 + ListenBrainz.INTERVALLE_S))
        // Serialising and loading gives back an equal queue; text that cannot be parsed loads an
        // empty one.
        assertEquals(apres, ListenBrainz.FileEcoutes.charger(apres.serialiser()))
        assertEquals(ListenBrainz.FileEcoutes(), ListenBrainz.FileEcoutes.charger("{cassé"))
    }

    @Test
    fun leCorpsEtLesReponses() {
        // An empty artist is sent as Inconnu, listen_type is import, and the length goes into
        // additional_info.duration_ms.
        val corps = Json.parseToJsonElement(
            ListenBrainz.corps(listOf(ListenBrainz.Ecoute("", "Jóga", "Homogenic", 305_000, 1_700_000_000)), "1.0"),
        ).jsonObject
        assertEquals("import", corps["listen_type"]!!.jsonPrimitive.content)
        val e = corps["payload"]!!.jsonArray.single().jsonObject
        assertEquals(1_700_000_000L, e["listened_at"]!!.jsonPrimitive.long)
        val meta = e["track_metadata"]!!.jsonObject
        assertEquals("Inconnu", meta["artist_name"]!!.jsonPrimitive.content)
        assertEquals("Homogenic", meta["release_name"]!!.jsonPrimitive.content)
        assertEquals(305_000L, meta["additional_info"]!!.jsonObject["duration_ms"]!!.jsonPrimitive.long)
        // 200 is sent, 400 is rejected, and 401 is retried later. The token check trims
        // surrounding spaces and rejects "abc".
        assertEquals(ListenBrainz.Issue.ENVOYE, ListenBrainz.issue(200))
        assertEquals(ListenBrainz.Issue.REJETE, ListenBrainz.issue(400))
        assertEquals(ListenBrainz.Issue.PLUS_TARD, ListenBrainz.issue(401))
        assertTrue(ListenBrainz.jetonValide(" 0b4d5ddc-1d1c-4c1c-9d3c-5f2c1f8f9a10 "))
        assertFalse(ListenBrainz.jetonValide("abc"))
    }

    /** Réglages : le jeton saisi, l'envoi activé, le jeton vérifié et les écoutes en file envoyées (stand-in). */
    @Test
    fun leJetonSeVerifieEtLesEcoutesPartent() {
        // The in-memory keystore and Hote must be set up before the activity is built.
        KeystoreEnMemoire.installer()
        Hote.brancherLectureService()
        val app = ApplicationProvider.getApplicationContext<RadiosApp>()
        // the stand-in keeps the listens it received for the whole JVM, a rerun's earlier attempt's among them
        val avant = ListenBrainzFactice.ecoutes(ListenBrainzFactice.JETON).size
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            // Dismisses the first prompt, then opens the ListenBrainz key screen directly.
            compose.onNodeWithText("Pas maintenant").performClick()
            Navigation.ouvrir(Destination.cles(ServiceCle.LISTENBRAINZ))
            compose.waitForIdle()
            compose.onNodeWithTag("champ-cle-listenbrainz").performTextInput(ListenBrainzFactice.JETON)
            compose.onNodeWithTag("enregistrer-listenbrainz").performClick()
            // The settings sit in a scrolling container, so each target is scrolled into view
            // before it is clicked. The toggle to click is the one beside the "Envoyer mes
            // écoutes" label.
            val grille = compose.onNode(hasScrollToIndexAction())
            grille.performScrollToNode(hasText("Envoyer mes écoutes"))
            compose.onNode(isToggleable() and hasAnySibling(hasText("Envoyer mes écoutes"))).performClick()
            grille.performScrollToNode(hasTestTag("listenbrainz-verifier"))
            compose.onNodeWithTag("listenbrainz-verifier").performClick()
            // attendre waits for this text, so the token check has completed before plays are
            // recorded.
            compose.attendre("Jeton valide : compte melomane_essai.")
            // Deux titres écoutés dans Ma radio, comme la lecture les note.
            val maintenant = System.currentTimeMillis() / 1000
            // Both plays pass compte's thresholds: 180 s of a 180 s track, and 200 s of 305 s,
            // which is over half. They are 600 s and 300 s old, so they are sent in that order.
            app.listenBrainz.noter("Daft Punk", "Around the World", "Homework", 180_000, maintenant - 600, 180.0, true)
            app.listenBrainz.noter("Björk", "Jóga", "Homogenic", 305_000, maintenant - 300, 200.0, false)
            compose.onNodeWithTag("listenbrainz-envoyer").performClick()
            compose.attendre("2 écoutes envoyées.")
            // Only the entries beyond the count taken earlier are compared, in send order.
            assertEquals(listOf("Around the World", "Jóga"),
                ListenBrainzFactice.ecoutes(ListenBrainzFactice.JETON).drop(avant).map { it["track_metadata"]!!.jsonObject["track_name"]!!.jsonPrimitive.content })
            // The queue is empty once the send succeeds.
            compose.onNodeWithText("Rien en attente.").assertExists()
        }
    }
}
