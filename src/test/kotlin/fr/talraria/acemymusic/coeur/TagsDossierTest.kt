/*
 * Checks how a folder's files are sorted for tagging. classer takes a file and its fingerprint
 * matches (or null plus an error text) and returns the column, the reasons, whether the row starts
 * ticked, the proposed tags and any recording still to look up on MusicBrainz. proposition and
 * origine build the tags from one match and its release. The last test drives the whole screen
 * under Robolectric against the fake server: the fingerprint comes from a cache seeded beforehand,
 * and the write waits for Android's permission request before the file is read back.
 */
package fr.talraria.acemymusic.coeur

import android.app.Activity
import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import fr.talraria.acemymusic.Hote
import fr.talraria.acemymusic.MainActivity
import fr.talraria.acemymusic.attendre
import fr.talraria.acemymusic.donnees.DepotEmpreintesAcoustid
import fr.talraria.acemymusic.donnees.KeystoreEnMemoire
import fr.talraria.acemymusic.donnees.MediaEssai
import fr.talraria.acemymusic.ui.Destination
import fr.talraria.acemymusic.ui.Navigation
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.CatalogueAcoustid
import stubs.ServeurFactice

/** Job 29 : taguer un dossier (classement Sûrs / À vérifier / Non identifiés, proposition de tags ; la feuille). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class TagsDossierTest {
    /**
     * Starts the fake server once, before any test of the class.
     */
    companion object {
        @BeforeClass
        @JvmStatic
        fun services() = ServeurFactice.demarrer()
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    private val rec = "aaaaaaaa-1111-4222-8333-444455556666"
    private val rel = "bbbbbbbb-1111-4222-8333-444455556666"
    private val grp = "cccccccc-1111-4222-8333-444455556666"
    private val album = ParutionAcoustid(rel, "Moon Safari", type = "album", annee = 1998, date = "1998-01-16",
        numero = "3/10", groupeMbid = grp)

    /**
     * Builds one match for the same recording, with a default length of 200 s and the album as its
     * only release. Tests vary the score, the length and the releases.
     */
    private fun prop(score: Double, duree: Int = 200, parutions: List<ParutionAcoustid> = listOf(album)) =
        PropositionAcoustid(rec, "Sexy Boy", listOf("Air"), score = score, duree = duree,
            acoustid = "dddddddd-1111-4222-8333-444455556666", parutions = parutions)

    /**
     * The file lasts 201.0 s, 1 s away from the match's default length.
     */
    private val fichier = TagsDossier.Fichier("Air - Sexy Boy.mp3", "Air", "Sexy Boy", 201.0)

    @Test
    fun unAccordCompletEstSurEtCoche() {
        // A score of 0.95, a 1 s gap and a known release put the file in SURS with the single
        // reason "accord".
        val c = TagsDossier.classer(fichier, listOf(prop(0.95)))
        assertEquals(TagsDossier.Colonne.SURS, c.laColonne)
        assertEquals(listOf("accord"), c.raisons)
        assertTrue(c.coche)
        // A file flagged controle starts unticked even at the same score.
        assertFalse(TagsDossier.classer(fichier.copy(controle = true), listOf(prop(0.95))).coche)
        val p = c.proposition!!
        assertEquals("Moon Safari", p.album)
        // Each MusicBrainz id is stored as a one-element list: recording, release, release group.
        assertEquals(listOf(rec), p.ids["mb_recording"])
        assertEquals(listOf(rel), p.ids["mb_album"])
        assertEquals(listOf(grp), p.ids["mb_releasegroup"])
        // The release cover comes first, then the release-group cover.
        assertEquals(listOf("https://coverartarchive.org/release/$rel/front-250",
            "https://coverartarchive.org/release-group/$grp/front-250"), p.pochettes)
        // The origin is known, so nothing is left to look up.
        assertNull(c.mbAChercher)
    }

    @Test
    fun lesReglesDeClassementSeSuiventDansLOrdre() {
        // "long" wins over "libre" when both are set, and either one is reported instead of the
        // fingerprint error "x".
        assertEquals(listOf("long"), TagsDossier.classer(fichier.copy(long = true, libre = true), null, "x").raisons)
        assertEquals(listOf("libre"), TagsDossier.classer(fichier.copy(libre = true), null, "x").raisons)
        // The error text is prefixed, and the file lands in NON_IDENTIFIES.
        val err = TagsDossier.classer(fichier, null, "délai")
        assertEquals("empreinte impossible : délai", err.raison)
        assertEquals(TagsDossier.Colonne.NON_IDENTIFIES, err.laColonne)
        // An empty match list, unlike null, gives "inconnu".
        assertEquals(listOf("inconnu"), TagsDossier.classer(fichier, emptyList()).raisons)
        // A score of 0.4 gives "faux", yet the recording id is still kept in mbid.
        val faux = TagsDossier.classer(fichier, listOf(prop(0.4)))
        assertEquals(listOf("faux"), faux.raisons)
        assertEquals(rec, faux.mbid)
        // 63 % et durée à 11 s : douteux et durée en désaccord ; sans origine, « compilation ».
        val v = TagsDossier.classer(fichier, listOf(prop(0.9, duree = 212, parutions = emptyList())))
        assertEquals(TagsDossier.Colonne.A_VERIFIER, v.laColonne)
        assertEquals(listOf("compilation", "duree", "douteux"), v.raisons)
        // With no release known, the recording id is handed back for a MusicBrainz lookup, and the
        // row is not ticked.
        assertEquals(rec, v.mbAChercher)
        assertFalse(v.coche)
    }

    @Test
    fun uneOrigineDeGroupeNeDonneQueLaPochetteDuGroupe() {
        // Here the origin is a release group, so its mbid is the group id.
        val groupe = album.copy(mbid = grp, groupe = true)
        val p = TagsDossier.proposition(prop(0.9), groupe)
        // An origin that is a group yields no mb_album id.
        assertNull(p.ids["mb_album"])
        assertEquals(listOf("https://coverartarchive.org/release-group/$grp/front-250"), p.pochettes)
        // champs() returns only the filled fields, with the year as an Int and the track as
        // "3/10".
        assertEquals(mapOf("titre" to "Sexy Boy", "artiste" to "Air", "album" to "Moon Safari",
            "annee" to 1998, "piste" to "3/10"), p.champs())
        val sansOrigine = prop(0.9, parutions = emptyList())
        // A match with no release and no cache entry still needs a lookup.
        assertTrue(TagsDossier.aChercher(sansOrigine))
        // A cached empty list means the lookup was already done and found nothing, so it is not
        // asked again.
        assertFalse(TagsDossier.aChercher(sansOrigine, mapOf(rec to emptyList())))
        // origine falls back on the releases cached for the recording.
        assertEquals(album, TagsDossier.origine(sansOrigine, mapOf(rec to listOf(album))))
    }

    /** Lets the main looper and the background work run until [fait]. */
    private fun jusqua(fait: () -> Boolean) = compose.waitUntil(30_000) {
        // Each poll advances the paused main looper by 200 ms, so posted and delayed work runs
        // before fait is checked. waitUntil gives up after 30 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        fait()
    }

    /**
     * Searches the unmerged tree, so tags on nested nodes are found, and returns false instead of
     * failing when nothing matches.
     */
    private fun present(tag: String) = compose.onAllNodes(hasTestTag(tag), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Ma musique › Dossiers › « Attribuer un tag à ces titres » : le fichier, dit morceau par son menu (le type calculé
     * tient tout fichier pour long), est reconnu par son empreinte (AcoustID, stand-in) et classé sûr ; « Écrire », accordé
     * par Android, écrit ses tags et sa pochette. Robolectric ne décode pas l'audio : l'empreinte est déjà dans le cache.
     */
    @Test
    fun leDossierSeTagueParLEmpreinteDeSesTitres() {
        // The in-memory keystore is installed before any key is stored.
        KeystoreEnMemoire.installer()
        val app = MediaEssai.app()
        // Adds media row 41 as a FLAC file with two Vorbis comments and a lowercase title.
        val ligne = MediaEssai.ajouter(app, 41, "04 around the world.flac",
            MediaEssai.flac(listOf("TITLE=around the world", "ARTIST=Daft Punk")), "Daft Punk", "around the world")
        // The cache key joins the content URI of row 41, the file's length and its modification
        // value with "|".
        MediaEssai.semerEmpreinte(app, "content://media/external/audio/media/41|${ligne.fichier.length()}|${ligne.modifie}")
        // Registers the AcoustID key so that lookups are attempted.
        DepotEmpreintesAcoustid.de(app).enregistrerCle(CatalogueAcoustid.CLE)
        Hote.brancherLectureService()
        Robolectric.buildActivity(MainActivity::class.java).setup().use { activite ->
            compose.onNodeWithText("Pas maintenant").performClick()
            // Indexing runs after the activity starts, so the library lists the file.
            MediaEssai.indexer(app)
            Navigation.ouvrir(Destination.bibliotheque())
            jusqua { present("menu-fichier") }
            compose.onNodeWithTag("menu-fichier", useUnmergedTree = true).performClick()
            jusqua { present("menu-type-fichier") }
            compose.onNodeWithTag("menu-type-fichier", useUnmergedTree = true).performClick()
            // Picks the first choice of the file-type dialog.
            compose.onNodeWithTag("dialogue-type-fichier-0").performClick()

            Navigation.ouvrir(Destination.bibliotheque(sous = "dossier:Music"))
            compose.waitForIdle()
            compose.onNodeWithTag("menu-dossier").performClick()
            compose.onNodeWithTag("dossier-taguer").performClick()
            // Waits until the match is shown with its 98 % confidence.
            compose.attendre("Juste à 98 %")
            // There is one proposal, so the button offers to write 1 tag set.
            compose.onNodeWithTag("taguer-ecrire").assertTextEquals("Écrire les 1 tags").performClick()
            // Android's sheet asks the user to let the app write the file: granted.
            jusqua { shadowOf(activite.get()).lastIntentSenderRequest != null }
            // While that write waits, the button cannot start a second one.
            compose.onNodeWithTag("taguer-ecrire").assertIsNotEnabled()
            // Answers RESULT_OK with the request code the app sent, so the waiting write resumes.
            shadowOf(activite.get()).callOnActivityResult(
                shadowOf(activite.get()).lastIntentSenderRequest.requestCode, Activity.RESULT_OK, null)
            compose.attendre("1 écrit.")
            // Reads the bytes back through the same tag reader. The title's case is corrected, the
            // album and year come from the match, and a cover is now embedded.
            val relus = EcritureTags.lire("flac", ligne.fichier.readBytes())
            assertEquals(listOf("Around the World", "Daft Punk", "Homework", 1997),
                relus.champs.let { listOf(it.titre, it.artiste, it.album, it.annee) })
            assertNotNull(relus.pochette)
        }
    }
}
