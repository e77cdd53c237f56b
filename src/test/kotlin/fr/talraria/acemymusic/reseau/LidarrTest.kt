package fr.talraria.acemymusic.reseau

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.DemandeLidarr
import fr.talraria.acemymusic.coeur.EtatDemandeLidarr
import fr.talraria.acemymusic.coeur.ReglagesLidarr
import fr.talraria.acemymusic.coeur.SuiviLidarr
import fr.talraria.acemymusic.donnees.DepotLidarr
import fr.talraria.acemymusic.donnees.KeystoreEnMemoire
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.util.concurrent.TimeUnit

/** Lidarr (job 42) : ClientLidarr et DepotLidarr contre un serveur local à l'adresse réglée. */
@RunWith(RobolectricTestRunner::class)
class LidarrTest {
    /**
     * Robolectric's application context, passed as both arguments wherever a DepotLidarr is built.
     */
    private val app = ApplicationProvider.getApplicationContext<RadiosApp>()
    private val lidarr = MockWebServer()
    /**
     * A getter, so the port is read only when used, after demarrer has bound the server.
     */
    private val adresse get() = "http://127.0.0.1:${lidarr.port}"

    @Before
    fun demarrer() {
        KeystoreEnMemoire.installer()
        lidarr.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    @After
    fun arreter() = lidarr.shutdown()

    /**
     * Adds one answer to the end of the server's queue; the next request of any path gets it.
     */
    private fun repondre(corps: String, code: Int = 200) = lidarr.enqueue(MockResponse().setResponseCode(code).setBody(corps))
    /**
     * Waits at most 5 s for the next recorded request; if the client never sent it, the null fails
     * the test at the !! instead of blocking.
     */
    private fun requete() = lidarr.takeRequest(5, TimeUnit.SECONDS)!!

    @Test
    fun leTestDesReglagesRetientVersionEtDossier() {
        val depot = DepotLidarr(app, app)
        // enregistrer returns null when it accepts the settings and a message when it refuses
        // them; an ftp scheme is refused.
        assertEquals("Adresse invalide : http(s)://hôte:8686", depot.enregistrer("ftp://nas", "cle-api-1234"))
        assertEquals("Saisissez la clé d'API (Lidarr › Settings › General)", depot.enregistrer(adresse, " "))
        assertNull(depot.enregistrer(adresse, "cle-api-1234"))
        // The masked key keeps only the last four characters: "cle-api-1234" becomes "••••1234".
        assertEquals("••••1234", depot.vue.value.masquee)
        // tester makes four requests in this order, the status call first; the two empty lists
        // answer calls whose paths this test does not check.
        repondre("""{"version":"2.5.1"}""")
        // /musique appears twice; the folder list checked below keeps the first order and drops
        // the repeat.
        repondre("""[{"path":"/musique"},{"path":"/musique"},{"path":"/autre"}]""")
        repondre("[]")
        repondre("[]")
        runBlocking { depot.tester() }
        // Only the status request is taken; the other three stay unread in this test's own server.
        val statut = requete()
        assertEquals("/api/v1/system/status", statut.path)
        assertEquals("cle-api-1234", statut.getHeader("X-Api-Key"))
        assertEquals("Lidarr 2.5.1", depot.vue.value.message)
        // The first folder returned becomes the chosen root.
        assertEquals("/musique", depot.vue.value.racine)
        assertEquals(listOf("/musique", "/autre"), depot.vue.value.listes!!.dossiers)
        // Une clé refusée : le message le dit.
        repondre("", 401)
        runBlocking { depot.tester() }
        assertEquals("Clé d'API refusée par Lidarr", depot.vue.value.message)
        assertTrue(depot.vue.value.erreur)
    }

    @Test
    fun leClientCherchePuisSurveilleUnAlbumDUnArtisteConnu() {
        val client = ClientLidarr(adresse, "k")
        // The second album has no foreignAlbumId and is dropped, so single() fails if the parser
        // keeps it.
        repondre("""[{"foreignAlbumId":"mbid-a","title":"Moon Safari","artist":{"foreignArtistId":"mbid-air","artistName":"Air"}},{"title":"sans id"}]""")
        val album = client.chercher("Air Kelly").single()
        assertEquals("mbid-a" to "mbid-air", album.mbid to album.mbidArtiste)
        // The space in the search term is sent as %20.
        assertEquals("/api/v1/album/lookup?term=Air%20Kelly", requete().path)
        // envoyer makes four requests: the artist list, where id 7 matches mbid-air, then the
        // album lookup giving id 31, then the monitor PUT, then the search command.
        repondre("""[{"id":7,"foreignArtistId":"mbid-air"}]""")
        repondre("""[{"id":31,"foreignAlbumId":"mbid-a"}]""")
        repondre("{}")
        repondre("{}")
        // The same album is passed twice, and recherche = true asks for the AlbumSearch command.
        val envoi = client.envoyer(listOf(album, album), ReglagesLidarr("/musique", 1, 1, recherche = true))
        assertEquals(EnvoiLidarr(mapOf("mbid-a" to 31), false), envoi)
        // The first request of envoyer is taken but its path is not checked.
        requete()
        assertEquals("/api/v1/album?foreignAlbumId=mbid-a", requete().path)
        val surveiller = requete()
        assertEquals("PUT" to """{"albumIds":[31],"monitored":true}""", surveiller.method to surveiller.body.readUtf8())
        assertEquals("""{"name":"AlbumSearch","albumIds":[31]}""", requete().body.readUtf8())
        // 5 = 1 lookup request from chercher + 4 from envoyer: the duplicate album adds no
        // request.
        assertEquals(5, lidarr.requestCount)
    }

    @Test
    fun lesErreursDuServeur() {
        // A 301 is thrown as ErreurLidarr with that code; the redirect is not treated as a
        // success.
        repondre("", 301)
        assertEquals(301, assertThrows(ErreurLidarr::class.java) { ClientLidarr(adresse, "k").statut() }.code)
        // Starting and then stopping a second server yields a port with nothing listening.
        val ferme = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
        val port = ferme.port
        ferme.shutdown()
        // delaiS = 2 keeps the wait short; the failed connection becomes code -1 with the message
        // "Lidarr ne répond pas".
        val e = assertThrows(ErreurLidarr::class.java) { ClientLidarr("http://127.0.0.1:$port", "k", delaiS = 2).statut() }
        assertEquals(-1 to "Lidarr ne répond pas", e.code to e.message)
    }

    @Test
    fun leSuiviMetAJourLesDemandesPuisAttendSonTour() {
        // The requests are written to the SharedPreferences before DepotLidarr is built, so the
        // depot finds them when it is created.
        val demandes = app.getSharedPreferences("lidarr-demandes", Context.MODE_PRIVATE)
        // a already has Lidarr id 31 and an old date (le = 1); b has no id yet and is dated now in
        // seconds.
        val a = DemandeLidarr("air|kelly", "mbid-a", "mbid-air", "Moon Safari", idLidarr = 31, le = 1)
        val b = DemandeLidarr("air|venus", "mbid-b", "mbid-air", "Talkie Walkie", le = System.currentTimeMillis() / 1000)
        // Téléchargée il y a longtemps : oubliée au suivi.
        val ancienne = DemandeLidarr("daft|da funk", "mbid-c", "mbid-daft", "Homework", 40, le = 1, etat = EtatDemandeLidarr.TELECHARGE)
        // commit returns only after the write, before the depot reads the file.
        demandes.edit().putString(a.cle, SuiviLidarr.versJson(a)).putString(b.cle, SuiviLidarr.versJson(b))
            .putString(ancienne.cle, SuiviLidarr.versJson(ancienne)).commit()
        val depot = DepotLidarr(app, app)
        depot.enregistrer(adresse, "cle-api-1234")
        depot.choisirRacine("/musique")
        depot.choisirQualite(1)
        depot.choisirMetadonnees(2)
        // Three answers for suivre: the queue lists album 31, then album 31 by id, then b looked
        // up by its MusicBrainz id.
        repondre("""{"records":[{"albumId":31}]}""")
        repondre("""[{"id":31,"foreignAlbumId":"mbid-a","statistics":{"trackFileCount":0,"percentOfTracks":0.0}}]""")
        repondre("""[{"id":32,"foreignAlbumId":"mbid-b","statistics":{"trackFileCount":10,"percentOfTracks":100.0}}]""")
        runBlocking { depot.suivre() }
        assertEquals("/api/v1/queue?pageSize=200", requete().path)
        assertEquals("/api/v1/album?albumIds=31", requete().path)
        assertEquals("/api/v1/album?foreignAlbumId=mbid-b", requete().path)
        // Album 31 is in the queue, so a is downloading even though it has 0 track files.
        assertEquals(EtatDemandeLidarr.TELECHARGEMENT, depot.demandes.value.getValue("air|kelly").etat)
        // b gets id 32 from the lookup and, at 100 % of its tracks, moves to the downloaded state.
        assertEquals(b.copy(idLidarr = 32, etat = EtatDemandeLidarr.TELECHARGE), depot.demandes.value.getValue("air|venus"))
        // The old downloaded request is gone after the update.
        assertEquals(setOf("air|kelly", "air|venus"), depot.demandes.value.keys)
        // Un nouveau suivi juste après n'interroge pas Lidarr.
        runBlocking { depot.suivre() }
        // Still 3 requests: the second suivre, made at once, sends nothing.
        assertEquals(3, lidarr.requestCount)
    }
}
