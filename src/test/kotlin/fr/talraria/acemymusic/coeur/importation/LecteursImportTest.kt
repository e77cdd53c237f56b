/*
 * Checks how exports of liked titles and playlists are read. AiguillageImport selects which
 * entries to keep and hands them to a reader per service: Spotify JSON, the YouTube Music Takeout
 * CSVs, or a plain CSV with its own separator and encoding detection. Takeout playlist rows whose
 * video is not in the library are left to resolve. The last test drives the Import screen under
 * Robolectric: a zip is chosen through the file picker, the list's videos are resolved by name,
 * and the imported list is shown.
 */
package fr.talraria.acemymusic.coeur.importation

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import fr.talraria.acemymusic.Hote
import fr.talraria.acemymusic.MainActivity
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.attendre
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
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
import stubs.Catalogue
import stubs.CatalogueYouTube
import stubs.ServeurFactice

/** Import des titres aimés et listes : Spotify JSON, Takeout YouTube Music, CSV ; la résolution des vidéos (job 43). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class LecteursImportTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun services() = ServeurFactice.demarrer()
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    // Compose's JVM-wide AndroidUiDispatcher (which applies the global snapshot) stalls for good if Robolectric resets the
    // main looper with its callback still queued, as after a failed attempt: run it, or a rerun never gets idle.
    @After
    fun fin() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Wraps a path and its text as an export entry of bytes.
     */
    private fun entree(nom: String, texte: String) = EntreeExport(nom, texte.toByteArray())

    /**
     * The library holds one valid track and one track with an empty title. The playlist file holds
     * a kept list, with a track and an episode, and a list whose only track is empty. The third
     * file has no content.
     */
    private val spotify = listOf(
        entree("Spotify/YourLibrary.json", """{"tracks":[{"artist":"Air","album":"Moon Safari","track":"Sexy Boy"},{"artist":"X","track":""}]}"""),
        entree("Spotify/Playlist1.json", """{"playlists":[
            {"name":"Soir","items":[{"track":{"trackName":"Jóga","artistName":"Björk","albumName":"","album":"Homogenic"},"addedDate":"2024-01-02"},{"episode":{}}]},
            {"name":"Vide","items":[{"track":{"trackName":""}}]}]}"""),
        entree("Spotify/Autre.json", "{}"),
    )

    @Test
    fun unExportSpotifyDonneAimesEtListes() {
        // All three files merge into one export.
        val lu = AiguillageImport.lireEntrees(spotify).single()
        assertEquals("spotify", lu.service)
        // The track with an empty title is dropped.
        assertEquals(listOf(TitreImporte("Air", "Sexy Boy", "Moon Safari")), lu.aimes)
        val soir = lu.listes.single()
        assertEquals("Soir", soir.nom)
        // The empty albumName falls back on the album field, and the episode item and the empty
        // list are dropped.
        assertEquals(TitreImporte("Björk", "Jóga", "Homogenic", ajouteLe = "2024-01-02"), soir.titres.single())
    }

    private val dossier = "Takeout/YouTube and YouTube Music/"

    @Test
    fun unTakeoutRelieLesListesALaBibliotheque() {
        // The first song row uses a quoted title with a comma and no Artist Name 1. The second row
        // has an empty title. The playlist's video file is named with "_" where its title has "&".
        val entrees = listOf(
            entree("${dossier}music library songs/music library songs.csv",
                "Video ID,Song Title,Album Title,Artist Name 1,Artist Names,Duration\n" +
                    "abcdefghijk,\"Sexy Boy, live\",Moon Safari,,\"Air, Beck\",3m25s\n" +
                    "zzzzzzzzzzz,,Sans titre,Air,,1h\n"),
            entree("${dossier}playlists/playlists.csv", "Playlist ID,Title\nPL1,Rock & Roll\n"),
            entree("${dossier}playlists/Rock _ Roll-videos.csv",
                "Video ID,Playlist Video Creation Timestamp\nabcdefghijk,2024-05-01\nlmnopqrstuv,2024-05-02\n"),
        )
        // Every Takeout path is kept when the entries come from an export rather than being chosen
        // directly.
        assertTrue(entrees.all { AiguillageImport.retenu(it.nom, direct = false) })
        val lu = LecteurTakeout.lire(entrees)!!
        // The artist falls back on Artist Names, "3m25s" gives 205 000 ms, and the row without a
        // title is dropped.
        assertEquals(listOf(TitreImporte("Air, Beck", "Sexy Boy, live", "Moon Safari", 205_000, idVideo = "abcdefghijk")), lu.aimes)
        val liste = lu.listes.single()
        assertEquals("Rock & Roll", liste.nom)
        // The video found in the library takes that song's title.
        assertEquals("Sexy Boy, live", liste.titres[0].titre)
        assertEquals("2024-05-01", liste.titres[0].ajouteLe)
        // The video that is not in the library is left to resolve.
        assertTrue(liste.titres[1].aResoudre)
        // 1 h 2 m 3 s gives 3 600 + 120 + 3 = 3 723 s.
        assertEquals(3_723_000L, LecteurTakeout.dureeMs("1h2m3s"))
        assertNull(LecteurTakeout.dureeMs(" "))
        assertNull(LecteurTakeout.lire(emptyList()))
    }

    @Test
    fun leCsvRespecteGuillemetsSeparateurEtEncodage() {
        // The comma inside quotes does not count, so the semicolon wins. A text with no separator
        // falls back on the comma.
        assertEquals(';', CsvImport.separateur("\"a,b\";c;d\nx,y,z,w"))
        assertEquals(',', CsvImport.separateur("seul"))
        // The text has CRLF endings, a quoted semicolon, doubled quotes, a line break inside
        // quotes, and a blank line.
        val t = CsvImport.lire("artiste;titre\r\n\"Dupont; fils\";\"Il dit \"\"oui\"\"\nsur deux lignes\"\r\n\r\nSolo;\n", ';')
        // The blank line is skipped, which leaves two rows.
        assertEquals(2, t.lignes.size)
        assertEquals("Dupont; fils", t.lignes[0]["artiste"])
        assertEquals("Il dit \"oui\"\nsur deux lignes", t.lignes[0]["titre"])
        // "Solo;" gives an empty title, not a missing one.
        assertEquals("", t.lignes[1]["titre"])
        // Latin-1 bytes that are not valid UTF-8 still decode correctly.
        assertEquals("Café", SourcesImport.decoder("Café".toByteArray(Charsets.ISO_8859_1)))
        val marque = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())
        // The UTF-8 byte-order mark is removed, and the Latin-1 bytes after it still decode.
        assertEquals("artiste;Café", SourcesImport.decoder(marque + "artiste;Café".toByteArray(Charsets.ISO_8859_1)))
    }

    @Test
    fun lesEntreesInconnuesEtLesExportsVidesSontEcartes() {
        assertEquals(false, AiguillageImport.retenu("notes.txt", direct = false))
        // An export with no titles gives no entry at all.
        assertEquals(emptyList<ExportLu>(), AiguillageImport.lireEntrees(listOf(entree("Spotify/YourLibrary.json", """{"tracks":[]}"""))))
    }

    /** Une liste d'un Takeout choisi dans Import : « Résoudre » nomme ses vidéos par oEmbed (stand-in de YouTube). */
    @Test
    fun lesVideosDUneListeSeResolventALImport() {
        Hote.brancherLectureService()
        val app = ApplicationProvider.getApplicationContext<RadiosApp>()
        // The liked track's video is known to the server.
        val piste = CatalogueYouTube.piste(Catalogue.eAroundTheWorld).id
        // The official music video of a second recording.
        val clip = CatalogueYouTube.videos.first { it.enregistrement == Catalogue.eOneMoreTime && it.type == CatalogueYouTube.Type.OMV }.id
        // The zip is written to the app's cache so the picker can return its file URI.
        val zip = File(app.cacheDir, "takeout.zip")
        ZipOutputStream(zip.outputStream()).use { z ->
            for ((nom, texte) in listOf("playlists.csv" to "Playlist ID,Title\nPL1,Soirée\n",
                "Soirée-videos.csv" to "Video ID,Playlist Video Creation Timestamp\n$piste,2024-05-01\n$clip,2024-05-02\nzzzzzzzzzz9,2024-05-03\n")) {
                z.putNextEntry(ZipEntry("${dossier}playlists/$nom"))
                z.write(texte.toByteArray())
                z.closeEntry()
            }
        }
        Robolectric.buildActivity(MainActivity::class.java).setup().use { c ->
            compose.onNodeWithText("Pas maintenant").performClick()
            compose.onNodeWithTag("tuile-import").performClick()
            compose.onNodeWithText("Importer des fichiers").performClick()
            compose.waitForIdle()
            val activite = shadowOf(c.get())
            // Answers the document picker the app launched with the zip's URI.
            activite.receiveResult(activite.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(zip)))
            // None of the three videos is in the library, so all three start unresolved.
            compose.attendre("Soirée · 3 titres (3 à résoudre)")
            compose.onNodeWithTag("import-resoudre").performClick()
            // Resolution names two videos, and the unknown one stays unresolved.
            compose.attendre("Soirée · 3 titres (1 à résoudre)")
            // the list's box, after that of the liked titles
            compose.onAllNodes(isToggleable())[1].performClick()
            compose.onNodeWithTag("import-importer-selection").performClick()
            // Waits for the import summary.
            compose.attendre("retrouvés")
            compose.onNodeWithText("Listes importées").performClick()
            compose.onNodeWithText("☰ Titres").performClick()
            compose.onNodeWithText("· Daft Punk – Around the World").assertExists()
            compose.onNodeWithText("· Daft Punk – One More Time").assertExists()
            // The unresolved video is listed with its watch URL.
            compose.onNodeWithText("· Vidéo introuvable : https://www.youtube.com/watch?v=zzzzzzzzzz9").assertExists()
        }
    }
}
