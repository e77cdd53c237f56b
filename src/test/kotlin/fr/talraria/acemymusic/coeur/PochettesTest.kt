/*
 * Covers choosing a cover and embedding it in a file. Plain tests check the chain of addresses
 * tried when writing a cover, when an image must be re-encoded, and what marks an embedded cover
 * as low quality. They also check how HD candidates from iTunes, Deezer and Cover Art Archive are
 * parsed and compared, and how long a failed source is left alone. Robolectric tests then drive
 * the app: merging stored choices kept under an old key, picking a DuckDuckGo result from a
 * title's sheet, the background HD worker and a reported YouTube thumbnail. ServeurFactice is
 * started once before any test of the class runs.
 */
package fr.talraria.acemymusic.coeur

import android.media.MediaMetadataRetriever
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import fr.talraria.acemymusic.Hote
import fr.talraria.acemymusic.MainActivity
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.donnees.MediaEssai
import fr.talraria.acemymusic.donnees.PochettesHdWorker
import fr.talraria.acemymusic.donnees.StockPochettes
import fr.talraria.acemymusic.donnees.Travail
import fr.talraria.acemymusic.ui.Destination
import fr.talraria.acemymusic.ui.MediaStoreFactice
import fr.talraria.acemymusic.ui.Navigation
import java.io.File
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import stubs.Catalogue
import stubs.ImagesFactices
import stubs.ServeurFactice

/** Job 28 : choisir et intégrer une pochette (chaîne d'adresses, HD iTunes/Deezer/CAA, YouTube, DuckDuckGo). */
@RunWith(RobolectricTestRunner::class)
@OptIn(ExperimentalTestApi::class)
class PochettesTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun services() = ServeurFactice.demarrer()
    }

    // Effects on the main looper, as on the phone (the choice's Toast is shown from its coroutine).
    @get:Rule
    val compose = createEmptyComposeRule(effectContext = Dispatchers.Main)

    /**
     * A lowercase release id; the Cover Art Archive address built from it serves the chain tests
     * and the parsing checks below.
     */
    private val rel = "0b3c7a5e-1111-4222-8333-444455556666"
    private val caa = "https://coverartarchive.org/release/$rel/front"

    @Test
    fun laPochetteEcriteSuitLaChaineDesAdresses() {
        val deux = listOf(caa, "https://ex.com/b.jpg")
        // A Cover Art Archive address expands into its 1200 and 500 sizes, placed before the
        // address itself; other addresses stay as they are, in their order.
        assertEquals(
            listOf("https://coverartarchive.org/release/$rel/front-1200",
                "https://coverartarchive.org/release/$rel/front-500", caa, "https://ex.com/b.jpg"),
            PochetteEcriture.tailles(deux))
        // 1200 absente, 500 présente : toujours la première adresse.
        val a = PochetteEcriture.obtenir(deux, { if (it.endsWith("front-500")) byteArrayOf(1) else null })!!
        assertEquals(PochetteEcriture.Origine.ADRESSE, a.origine)
        // An empty byte array counts as missing, so only the second address answers and the result
        // is marked REPLI.
        val r = PochetteEcriture.obtenir(deux, { if (it.endsWith("b.jpg")) byteArrayOf(2) else byteArrayOf() })!!
        assertEquals(PochetteEcriture.Origine.REPLI, r.origine)
        // When every download fails, the third argument is asked for an address; here it answers
        // for the first one, and its bytes come back unchanged and marked ECRAN.
        val e = PochetteEcriture.obtenir(deux, { null }, { if (it == caa) byteArrayOf(3) else null })!!
        assertEquals(PochetteEcriture.Origine.ECRAN, e.origine)
        assertArrayEquals(byteArrayOf(3), e.octets)
        assertNull(PochetteEcriture.obtenir(deux, { null }))
    }

    @Test
    fun seulsLesJpegSainsPassentSansReencodage() {
        // A 1200 × 800 JPEG of exactly 2 097 152 bytes (2 MiB) passes as it is; one pixel wider,
        // one byte more, or a PNG must be re-encoded.
        assertFalse(PochetteEcriture.aReencoder("image/jpeg", 1200, 800, 2_097_152))
        assertTrue(PochetteEcriture.aReencoder("image/png", 500, 500, 1000))
        assertTrue(PochetteEcriture.aReencoder("image/jpeg", 1201, 500, 1000))
        assertTrue(PochetteEcriture.aReencoder("image/jpeg", 500, 500, 2_097_153))
        // The message is trimmed and NON_ECRITE is appended after a space when the second argument
        // is true; an empty message leaves NON_ECRITE alone.
        assertEquals("Écrit. " + PochetteEcriture.NON_ECRITE, PochetteEcriture.message(" Écrit. ", true))
        assertEquals(PochetteEcriture.NON_ECRITE, PochetteEcriture.message("", true))
    }

    @Test
    fun unePochetteBasseEstPetiteOuTropCompressee() {
        // 499 px on one side is too small and a quality of 49 is too compressed; 500 × 500 with no
        // known quality has no reason at all.
        assertEquals(listOf("taille", "compression"), PochetteHd.raisons(499, 800, 49))
        assertTrue(PochetteHd.raisons(500, 500, null).isEmpty())
        fun jpeg(valeur: Int, sosAvant: Boolean = false): ByteArray {
            // A minimal JPEG: the start marker, one quantisation table whose length of 67 covers
            // its two length bytes, its id byte and 64 equal entries, then a start of scan with no
            // data.
            val dqt = byteArrayOf(0xFF.toByte(), 0xDB.toByte(), 0, 67, 0) + ByteArray(64) { valeur.toByte() }
            val sos = byteArrayOf(0xFF.toByte(), 0xDA.toByte(), 0, 2)
            val soi = byteArrayOf(0xFF.toByte(), 0xD8.toByte())
            return if (sosAvant) soi + sos + dqt else soi + dqt + sos
        }
        // All-1 tables read as near-top quality and all-255 tables as below QUALITE_MIN; a table
        // placed after the scan, or a stream cut at 30 bytes, gives null.
        assertTrue(PochetteHd.qualiteJpeg(jpeg(1))!! >= 99)
        assertTrue(PochetteHd.qualiteJpeg(jpeg(255))!! < PochetteHd.QUALITE_MIN)
        assertNull(PochetteHd.qualiteJpeg(jpeg(1, sosAvant = true)))
        assertNull(PochetteHd.qualiteJpeg(jpeg(1).copyOf(30)))
    }

    @Test
    fun uneCandidateHdEstLaMemeImageEnPlusGrand() {
        // A 64 × 64 grey ramp in which column x holds 4·x on all three channels; inverse flips
        // every colour bit of it.
        val degrade = IntArray(64 * 64) { val x = it % 64; (x * 4 shl 16) or (x * 4 shl 8) or (x * 4) }
        val inverse = IntArray(64 * 64) { degrade[it] xor 0xFFFFFF }
        val a = PochetteHd.empreinte(degrade, 64, 64)
        assertTrue(PochetteHd.comparer(a, PochetteHd.empreinte(degrade, 64, 64)).meme)
        assertFalse(PochetteHd.comparer(a, PochetteHd.empreinte(inverse, 64, 64)).meme)
        // Changing only the stored width from 64 to 80 is enough to break the match.
        assertFalse(PochetteHd.comparer(a, a.copy(l = 80)).meme)
        // e builds a square fingerprint of side c, with its other two fields fixed.
        fun e(c: Int) = PochetteHd.Empreinte(c, c, "0", "")
        // A candidate must exceed 1.5 times the current side: 900 against 600 is refused and 901
        // accepted. 799 against 300 is refused despite the ratio, so a fixed minimum applies as
        // well.
        assertFalse(PochetteHd.plusGrande(e(600), e(900)))
        assertTrue(PochetteHd.plusGrande(e(600), e(901)))
        assertFalse(PochetteHd.plusGrande(e(300), e(799)))
    }

    @Test
    fun lesReponsesItunesEtDeezerDonnentDeuxCandidatesAuPlus() {
        val art = "https://is1-ssl.mzstatic.com/image/thumb/a/b/100x100bb.jpg"
        val itunes = """{"results":[
            {"artistName":"Daft Punk","trackName":"Around the World","artworkUrl100":"$art"},
            {"artistName":"Daft Punk","trackName":"Around the World","artworkUrl100":"$art"},
            {"artistName":"Daft Punk","trackName":"Around the World","artworkUrl100":"http://is1-ssl.mzstatic.com/x/100x100bb.jpg"}]}"""
        // The two identical https artworks collapse into one and the http one is dropped; the kept
        // address swaps 100x100bb for 1000x1000bb.
        val i = PochetteHd.candidatsItunes(itunes, "Daft Punk", "Around the World")
        assertEquals(1, i.size)
        assertEquals("https://is1-ssl.mzstatic.com/image/thumb/a/b/1000x1000bb.jpg", i[0].grande)
        // The same file name on another host has no large form.
        assertNull(PochetteHd.itunesGrande("https://ex.com/100x100bb.jpg"))
        val deezer = """{"data":[
            {"title":"Around the World","artist":{"name":"Daft Punk"},
             "album":{"cover_medium":"https://e-cdns.dzcdn.net/m.jpg","cover_xl":"https://e-cdns.dzcdn.net/xl.jpg"}},
            {"title":"Around the World","artist":{"name":"Daft Punk"},
             "album":{"cover_medium":"https://e-cdns.dzcdn.net/m.jpg","cover_xl":"https://127.0.0.1/xl.jpg"}}]}"""
        // The entry whose cover_xl points at a loopback host is dropped, the large address is
        // taken from cover_xl, and text that is not JSON gives no candidate.
        val d = PochetteHd.candidatsDeezer(deezer, "Daft Punk", "Around the World")
        assertEquals(listOf("https://e-cdns.dzcdn.net/xl.jpg"), d.map { it.grande })
        assertTrue(PochetteHd.candidatsDeezer("pas du json", "A", "B").isEmpty())
    }

    @Test
    fun caaPrendLaParutionDeLAlbumAvantLOrdreMusicBrainz() {
        val autre = "aaaaaaaa-1111-4222-8333-444455556666"
        val texte = """{"recordings":[
            {"score":79,"artist-credit":[{"name":"Air"}],"releases":[{"id":"bbbbbbbb-1111-4222-8333-444455556666","title":"Moon"}]},
            {"score":100,"artist-credit":[{"name":"Air"}],"releases":[
              {"id":"$autre","title":"Best of"},
              {"id":"CCCCCCCC-1111-4222-8333-444455556666","title":"Moon Safari"},
              {"id":"$rel","title":"Moon Safari"}]}]}"""
        // The recording scored 79 brings nothing and the upper-case release id is refused. Of the
        // rest, the release titled like the album comes before Best of, although it is listed
        // after it.
        val c = PochetteHd.candidatsCaa(texte, "Air", "Moon Safari")
        assertEquals(listOf(PochetteHd.caaGrande(rel), PochetteHd.caaGrande(autre)), c.map { it.grande })
    }

    @Test
    fun uneSourceEchoueeNEstRejoueeQuApresTrenteJours() {
        // One recorded try of caa at time 0, with a size reason still open.
        val basse = PochetteHd.EtatFichier(1, 1, raisons = listOf("taille"),
            essais = mapOf("caa" to 0L))
        // The guard is strict: at exactly ECHEC_GARDE_S caa is still skipped and one unit later it
        // is retried. ITUNES, never tried, is eligible at once.
        assertFalse(PochetteHd.aEssayer(basse, PochetteHd.Source.CAA, PochetteHd.ECHEC_GARDE_S))
        assertTrue(PochetteHd.aEssayer(basse, PochetteHd.Source.CAA, PochetteHd.ECHEC_GARDE_S + 1))
        assertTrue(PochetteHd.aEssayer(basse, PochetteHd.Source.ITUNES, 0))
        val faite = basse.copy(hd = PochetteHd.Trouvee("caa", "u", 1200, 1200, 0))
        // Once an HD cover is found, the file is not searched again, whatever the time.
        assertFalse(PochetteHd.aChercher(faite, Long.MAX_VALUE))
        assertEquals(PochetteHd.Decompte(1, 1, 1), PochetteHd.decompte(listOf(basse, faite)))
    }

    /** Un choix gardé sous une ancienne clé, plus vieux et listé avant le choix de la clé actuelle, ne le remplace pas. */
    @Test
    fun laMigrationDesClesGardeLeChoixLePlusRecent() {
        val app = ApplicationProvider.getApplicationContext<RadiosApp>()
        // stock is built before the index exists and only reaches the files; the second
        // StockPochettes reads the index written below.
        val stock = StockPochettes(app)
        val cle = PochetteManuelle.cle("Björk", "Jóga")
        stock.fichier("bjork - joga").writeBytes(byteArrayOf(1))
        stock.fichier(cle).writeBytes(byteArrayOf(2))
        // Both keys name the same title; the old key's choice has le 100 and the current key's
        // choice le 200, so the current one must survive with its file.
        File(app.filesDir, "pochettes/index.json").writeText(
            """{"bjork - joga":{"artiste":"Björk","titre":"Jóga","le":100},"$cle":{"artiste":"Björk","titre":"Jóga","le":200}}""")
        assertEquals(200L, StockPochettes(app).choisies.value.getValue(cle).le)
        assertArrayEquals(byteArrayOf(2), stock.fichier(cle).readBytes())
    }

    @Test
    fun laPochetteYouTubeEstTailleeEtRecadreeSurLesBarres() {
        // These two image hosts get a square size suffix, which replaces an existing =s120 or is
        // appended when there is none; other hosts give null. A video id that is not 11 characters
        // long gives no thumbnail.
        assertEquals("https://lh3.googleusercontent.com/abc=w544-h544-l90-rj",
            PochetteYouTube.carree("https://lh3.googleusercontent.com/abc=s120"))
        assertEquals("https://yt3.ggpht.com/abc=w544-h544-l90-rj", PochetteYouTube.carree("https://yt3.ggpht.com/abc"))
        assertNull(PochetteYouTube.carree("https://ex.com/abc=s120"))
        assertEquals("https://i.ytimg.com/vi/dQw4w9WgXcQ/hqdefault.jpg", PochetteYouTube.vignette("dQw4w9WgXcQ"))
        assertNull(PochetteYouTube.vignette("court"))
        // 640×480, barres de 60 lignes en haut et en bas.
        val carre = PochetteYouTube.recadrage(640, 480) { _, y -> y < 60 || y >= 420 }
        assertEquals(Triple(140, 60, 360), carre)
        assertEquals(Triple(0, 0, 480), PochetteYouTube.recadrage(480, 480) { _, _ -> false })
        // 0x17 on every channel still counts as near black, while a red channel of 0x18 already
        // does not.
        assertTrue(PochetteYouTube.presqueNoir(0xFF171717.toInt()))
        assertFalse(PochetteYouTube.presqueNoir(0xFF180000.toInt()))
    }

    /** Advances the composition's clock and the main looper together, and lets the stand-in answer. */
    private fun avancer(ms: Long = 250) {
        compose.mainClock.advanceTimeBy(ms)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        Thread.sleep(60)
    }

    private fun jusqua(fait: () -> Boolean) {
        // Up to 150 steps of 250 ms, about 37 s of virtual time, before the test fails.
        repeat(150) { avancer(); if (fait()) return }
        throw AssertionError("toujours pas")
    }

    /**
     * Fiche du titre › pochette : DuckDuckGo (stand-in) propose ses images ; la première choisie est enregistrée.
     * Écran de 320 dp : plus large, la fenêtre d'un dialogue se remesure sans fin sous Robolectric.
     */
    @Test
    @Config(qualifiers = "w320dp-h800dp-xhdpi")
    fun unePochetteTrouveeSurDuckDuckGoSeChoisitEtSEnregistre() {
        Hote.brancherLectureService()
        val app = ApplicationProvider.getApplicationContext<RadiosApp>()
        // Clickable nodes inside the dialog that carry no text: hasText with an empty substring
        // matches any text, so its negation keeps only the images.
        val images = hasClickAction() and hasAnyAncestor(isDialog()) and hasText("", substring = true).not()
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            // Dismiss the "Pas maintenant" prompt first, then stop the clock so that time moves
            // only through avancer.
            compose.onNodeWithText("Pas maintenant").performClick()
            compose.mainClock.autoAdvance = false
            Navigation.ouvrir(Destination.ficheTitre("Björk", "Jóga"))
            jusqua { compose.onAllNodes(hasTestTag("pochette-fiche")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithTag("pochette-fiche").performClick()
            // The page, then i.js 5 s later; nothing is asked of the screen while the search runs.
            repeat(40) { avancer() }
            // After the 40 steps of 250 ms above, 10 s in all, wait until exactly two images are
            // in the dialog.
            jusqua { compose.onAllNodes(images).fetchSemanticsNodes().size == 2 }
            compose.onAllNodes(images)[0].performClick()
            jusqua { compose.onAllNodes(hasTestTag("choisir-pochette")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithTag("choisir-pochette").performClick()
            jusqua { ShadowToast.getTextOfLatestToast() != null }
            assertEquals("Pochette enregistrée sur ce téléphone.", ShadowToast.getTextOfLatestToast())
            // Exactly one choice must be stored, marked as coming from ddg, with its origin under
            // the covers path the test expects.
            val choisie = app.pochettes.choisies.value.values.single()
            assertEquals("ddg", choisie.source)
            assertTrue(choisie.origine!!.startsWith("https://images.example.org/covers/"))
        }
    }

    /**
     * La recherche HD en arrière-plan (PochettesHdWorker, que l'appli planifie chaque jour) : la pochette de 300 px
     * intégrée au fichier se retrouve en 1200 px, même image, gardée pour l'affichage.
     */
    @Test
    @Config(shadows = [ImagePochetteIntegree::class])
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun unePochetteBasseSeRetrouveEnHauteResolution() {
        val app = ApplicationProvider.getApplicationContext<RadiosApp>()
        val homework = Catalogue.parutionsDe(Catalogue.eAroundTheWorld).first { it.titre == "Homework" }
        // The file's embedded picture is a 300 px JPEG of the Homework release, handed to
        // MediaMetadataRetriever by the shadow below.
        ImagePochetteIntegree.octets = ImagesFactices.jpeg(homework.id, 300)
        MediaStoreFactice.installer()
        MediaEssai.indexer(app)
        // The worker's doWork is called once, directly, rather than waiting for a schedule.
        MediaEssai.attendre { PochettesHdWorker(app, Travail.parametres()).doWork() }
        val hd = app.pochettesHd.etats.value[MediaStoreFactice.ID]?.hd
        // The low cover is replaced by a 1200 × 1200 Cover Art Archive image, which is served
        // through the app's content URI under an hd- name.
        assertEquals(listOf("caa", 1200, 1200), listOf(hd?.source, hd?.l, hd?.h))
        assertTrue(app.pochettesHd.pour(MediaStoreFactice.ID)!!.startsWith("content://fr.talraria.acemymusic.images/p/hd-"))
    }

    @Test
    fun uneAdresseDeBoucleEcriteEnToutesLettresEstRefusee() {
        // Loopback written out in full IPv6 form, or as an IPv4-mapped loopback, is refused; an
        // ordinary IPv6 literal passes unchanged.
        assertNull(Adresses.httpsPublique("https://[0:0:0:0:0:0:0:1]/a.jpg"))
        assertNull(Adresses.httpsPublique("https://[0:0:0:0:0:ffff:7f00:1]/a.jpg"))
        assertEquals("https://[2001:db8::1]/a.jpg", Adresses.httpsPublique("https://[2001:db8::1]/a.jpg"))
    }

    /** La vignette YouTube signalée est écartée et ne s'affiche plus. */
    @Test
    fun uneVignetteYouTubeSignaleeNeRevientPas() {
        val app = ApplicationProvider.getApplicationContext<RadiosApp>()
        val stock = StockPochettes(app)
        val yt = "content://${app.packageName}.images/p/yt-dQw4w9WgXcQ?v=1"
        // The thumbnail lookup is replaced so that the list returns this exact address until it is
        // reported.
        stock.youtubeVignette = { _, _ -> yt }
        assertEquals(yt, stock.pourListe("Air", "Kelly", null, null))
        // After a report giving AUTRE_MORCEAU, the list no longer returns that address, even
        // though the lookup still offers it.
        runBlocking { stock.signaler("Air", "Kelly", yt, MotifPochette.AUTRE_MORCEAU) }
        assertNull(stock.pourListe("Air", "Kelly", null, null))
    }
}

/** Ce que Robolectric n'a pas : l'image intégrée à un fichier audio (MediaMetadataRetriever n'en lit aucune ici). */
@Implements(MediaMetadataRetriever::class)
class ImagePochetteIntegree : ShadowMediaMetadataRetriever() {
    /**
     * Returns whatever octets holds; null means the file has no embedded picture.
     */
    @Implementation
    protected fun getEmbeddedPicture(): ByteArray? = octets

    companion object {
        /**
         * Shared by every instance and kept across tests, so a test that needs a picture sets it
         * first.
         */
        var octets: ByteArray? = null
    }
}
