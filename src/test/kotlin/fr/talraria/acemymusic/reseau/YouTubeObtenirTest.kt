/*
 * Tests the YouTube Music search: the request body RechercheYouTubeMusic.corps builds, and how
 * RechercheYouTubeMusic.lire reads a hand-built search answer into CandidatYouTube values. It also
 * tests the title and duration helpers of ClassementObtenir, and a liked title getting its track
 * through the running app. page and item build JSON fragments shaped like a search answer, and
 * reponse nests four items in them. The app test runs MainActivity under Robolectric, with the
 * services that ServeurFactice.demarrer starts once for the class.
 */
package fr.talraria.acemymusic.reseau

import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import fr.talraria.acemymusic.Hote
import fr.talraria.acemymusic.MainActivity
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.CandidatYouTube
import fr.talraria.acemymusic.coeur.ClassementObtenir
import fr.talraria.acemymusic.coeur.RechercheYouTubeMusic
import fr.talraria.acemymusic.coeur.TitreAime
import fr.talraria.acemymusic.ui.Destination
import fr.talraria.acemymusic.ui.Ecran
import fr.talraria.acemymusic.ui.Navigation
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.Catalogue
import stubs.CatalogueYouTube
import stubs.ServeurFactice

/** YouTube Music (job 40) et « Obtenir » (job 41) : requête, lecture de la réponse, classement ; le lien d'un aimé. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class YouTubeObtenirTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun services() = ServeurFactice.demarrer()
    }

    /**
     * An empty rule, because the activity is launched by Robolectric.buildActivity rather than by
     * the rule.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A run carrying this endpoint is classed by its pageType: the artist and user-channel types
     * give artists, the album type gives the album.
     */
    private fun page(type: String) =
        """"navigationEndpoint":{"browseEndpoint":{"browseEndpointContextSupportedConfigs":{"browseEndpointContextMusicConfig":{"pageType":"$type"}}}}"""

    /**
     * Each item has two thumbnails, and the expected cover is the last one (hqdefault); the ATV
     * video type gives piste = true and OMV gives officiel = true.
     */
    private fun item(id: String, titre: String, type: String, vararg runs: String) = """
        {"musicResponsiveListItemRenderer":{
          "playlistItemData":{"videoId":"$id"},
          "thumbnail":{"musicThumbnailRenderer":{"thumbnail":{"thumbnails":[{"url":"https://i.ytimg.com/vi/$id/default.jpg"},{"url":"https://i.ytimg.com/vi/$id/hqdefault.jpg"}]}}},
          "overlay":{"musicItemThumbnailOverlayRenderer":{"content":{"musicPlayButtonRenderer":{"playNavigationEndpoint":{"watchEndpoint":{"videoId":"$id","watchEndpointMusicSupportedConfigs":{"watchEndpointMusicConfig":{"musicVideoType":"$type"}}}}}}}},
          "flexColumns":[
            {"musicResponsiveListItemFlexColumnRenderer":{"text":{"runs":[{"text":"$titre"}]}}},
            {"musicResponsiveListItemFlexColumnRenderer":{"text":{"runs":[${runs.joinToString(",")}]}}}
          ]}}"""

    /**
     * Four items: a complete one, a repeat of its id, an item whose id is shorter than the others,
     * and a live version; only the first and the last are kept.
     */
    private val reponse = """{"contents":{"tabbedSearchResultsRenderer":{"tabs":[{"tabRenderer":{"content":{"sectionListRenderer":{"contents":[
        {"musicShelfRenderer":{"contents":[
          ${item("AAAAAAAAAA1", "Kelly Watch the Stars", "MUSIC_VIDEO_TYPE_ATV", """{"text":"Titre"}""", """{"text":" • "}""", """{"text":"Air",${page("MUSIC_PAGE_TYPE_ARTIST")}}""", """{"text":"Moon Safari",${page("MUSIC_PAGE_TYPE_ALBUM")}}""", """{"text":"3:45"}""")},
          ${item("AAAAAAAAAA1", "Kelly Watch the Stars", "MUSIC_VIDEO_TYPE_ATV")},
          ${item("court", "Sans identifiant valable", "MUSIC_VIDEO_TYPE_ATV")},
          ${item("BBBBBBBBBB2", "Kelly Watch the Stars (Live)", "MUSIC_VIDEO_TYPE_OMV", """{"text":"Air Topic",${page("MUSIC_PAGE_TYPE_USER_CHANNEL")}}""", """{"text":"1:02:03"}""")}
        ]}}]}}}}]}}}"""

    @Test
    fun laRequeteEtLaLectureDesResultats() {
        val corps = Json.parseToJsonElement(RechercheYouTubeMusic.corps("Air Kelly")).jsonObject
        assertEquals("Air Kelly", corps["query"]!!.jsonPrimitive.content)
        assertEquals("WEB_REMIX", corps["context"]!!.jsonObject["client"]!!.jsonObject["clientName"]!!.jsonPrimitive.content)
        // Durations are read from the runs: "3:45" is 225 s and "1:02:03" is 3723 s; the "Titre"
        // and " • " runs add nothing.
        val candidats = RechercheYouTubeMusic.lire(reponse)
        assertEquals(
            listOf(
                CandidatYouTube("AAAAAAAAAA1", "Kelly Watch the Stars", listOf("Air"), 225, piste = true,
                    pochette = "https://i.ytimg.com/vi/AAAAAAAAAA1/hqdefault.jpg", album = "Moon Safari"),
                CandidatYouTube("BBBBBBBBBB2", "Kelly Watch the Stars (Live)", listOf("Air Topic"), 3723,
                    pochette = "https://i.ytimg.com/vi/BBBBBBBBBB2/hqdefault.jpg", officiel = true),
            ),
            candidats,
        )
        // Text that is not JSON gives an empty list, not an exception.
        assertEquals(emptyList<CandidatYouTube>(), RechercheYouTubeMusic.lire("<html>"))
    }

    /** Le reste du classement passe par VersionTitre, dont les motifs sont vides dans le code : non testé. */
    @Test
    fun obtenirRetireLArtisteDuTitreEtNoteLaDuree() {
        // The artist prefix is removed whatever its case, with an en dash as separator.
        assertEquals("Kelly Watch the Stars", ClassementObtenir.sansArtiste("AIR – Kelly Watch the Stars", listOf("Air")))
        // The title is left alone when the prefix is not a listed artist.
        assertEquals("Daft Punk - Kelly", ClassementObtenir.sansArtiste("Daft Punk - Kelly", listOf("Air")))
        // Inputs 3, 10, 30, 31 and null give 0.10, 0.0, -0.10, -0.30 and 0.0.
        assertEquals(listOf(0.10, 0.0, -0.10, -0.30, 0.0), listOf(3, 10, 30, 31, null).map(ClassementObtenir::bonusDuree))
        val piste = CandidatYouTube("AAAAAAAAAA1", "Kelly", listOf("Air"), 225)
        // 225 s shows as "3:45"; with no duration there is no label.
        assertEquals("3:45", ClassementObtenir.libelleDuree(piste, null))
        assertNull(ClassementObtenir.libelleDuree(piste.copy(dureeS = null), null))
    }

    /** Job 40 par le stand-in de YouTube Music : un titre aimé reçoit sa piste, que l'écran Aimés annonce. */
    @Test
    fun unTitreAimeRecoitSaPisteYouTubeMusic() {
        // Set up before the activity is created.
        Hote.brancherLectureService()
        val app = ApplicationProvider.getApplicationContext<RadiosApp>()
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            // Dismisses the prompt shown at first launch.
            compose.onNodeWithText("Pas maintenant").performClick()
            // Adds the title; single() below relies on it being the only liked title.
            app.aimes.basculer(TitreAime("Justice", "D.A.N.C.E.", "nova", "Radio Nova", 2L))
            Navigation.ouvrir(Destination(Ecran.AIMES))
            // Each poll moves the main looper ahead by 200 ms, so posted work runs while waiting
            // up to 20 s for the text.
            compose.waitUntil(20_000) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
                compose.onAllNodes(hasText("✓ Piste trouvée automatiquement — modifier")).fetchSemanticsNodes().isNotEmpty()
            }
            // The liked title holds the track id that CatalogueYouTube gives for Catalogue.eDance.
            assertEquals(CatalogueYouTube.piste(Catalogue.eDance).id, app.aimes.liste.value.single().youtube)
        }
    }
}
