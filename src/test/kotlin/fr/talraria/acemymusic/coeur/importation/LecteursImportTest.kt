package fr.talraria.acemymusic.coeur.importation

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Import des titres aimés et listes : Spotify JSON, Takeout YouTube Music, CSV (job 43). */
class LecteursImportTest {
    private fun entree(nom: String, texte: String) = EntreeExport(nom, texte.toByteArray())

    private val spotify = listOf(
        entree("Spotify/YourLibrary.json", """{"tracks":[{"artist":"Air","album":"Moon Safari","track":"Sexy Boy"},{"artist":"X","track":""}]}"""),
        entree("Spotify/Playlist1.json", """{"playlists":[
            {"name":"Soir","items":[{"track":{"trackName":"Jóga","artistName":"Björk","albumName":"","album":"Homogenic"},"addedDate":"2024-01-02"},{"episode":{}}]},
            {"name":"Vide","items":[{"track":{"trackName":""}}]}]}"""),
        entree("Spotify/Autre.json", "{}"),
    )

    @Test
    fun unExportSpotifyDonneAimesEtListes() {
        val lu = AiguillageImport.lireEntrees(spotify).single()
        assertEquals("spotify", lu.service)
        assertEquals(listOf(TitreImporte("Air", "Sexy Boy", "Moon Safari")), lu.aimes)
        val soir = lu.listes.single()
        assertEquals("Soir", soir.nom)
        assertEquals(TitreImporte("Björk", "Jóga", "Homogenic", ajouteLe = "2024-01-02"), soir.titres.single())
    }

    private val dossier = "Takeout/YouTube and YouTube Music/"

    @Test
    fun unTakeoutRelieLesListesALaBibliotheque() {
        val entrees = listOf(
            entree("${dossier}music library songs/music library songs.csv",
                "Video ID,Song Title,Album Title,Artist Name 1,Artist Names,Duration\n" +
                    "abcdefghijk,\"Sexy Boy, live\",Moon Safari,,\"Air, Beck\",3m25s\n" +
                    "zzzzzzzzzzz,,Sans titre,Air,,1h\n"),
            entree("${dossier}playlists/playlists.csv", "Playlist ID,Title\nPL1,Rock & Roll\n"),
            entree("${dossier}playlists/Rock _ Roll-videos.csv",
                "Video ID,Playlist Video Creation Timestamp\nabcdefghijk,2024-05-01\nlmnopqrstuv,2024-05-02\n"),
        )
        assertTrue(entrees.all { AiguillageImport.retenu(it.nom, direct = false) })
        val lu = LecteurTakeout.lire(entrees)!!
        assertEquals(listOf(TitreImporte("Air, Beck", "Sexy Boy, live", "Moon Safari", 205_000, idVideo = "abcdefghijk")), lu.aimes)
        val liste = lu.listes.single()
        assertEquals("Rock & Roll", liste.nom)
        assertEquals("Sexy Boy, live", liste.titres[0].titre)
        assertEquals("2024-05-01", liste.titres[0].ajouteLe)
        assertTrue(liste.titres[1].aResoudre)
        assertEquals(3_723_000L, LecteurTakeout.dureeMs("1h2m3s"))
        assertNull(LecteurTakeout.dureeMs(" "))
        assertNull(LecteurTakeout.lire(emptyList()))
    }

    @Test
    fun leCsvRespecteGuillemetsSeparateurEtEncodage() {
        assertEquals(';', CsvImport.separateur("\"a,b\";c;d\nx,y,z,w"))
        assertEquals(',', CsvImport.separateur("seul"))
        val t = CsvImport.lire("artiste;titre\r\n\"Dupont; fils\";\"Il dit \"\"oui\"\"\nsur deux lignes\"\r\n\r\nSolo;\n", ';')
        assertEquals(2, t.lignes.size)
        assertEquals("Dupont; fils", t.lignes[0]["artiste"])
        assertEquals("Il dit \"oui\"\nsur deux lignes", t.lignes[0]["titre"])
        assertEquals("", t.lignes[1]["titre"])
        assertEquals("Café", SourcesImport.decoder("Café".toByteArray(Charsets.ISO_8859_1)))
    }

    @Test
    fun lesEntreesInconnuesEtLesExportsVidesSontEcartes() {
        assertEquals(false, AiguillageImport.retenu("notes.txt", direct = false))
        assertEquals(emptyList<ExportLu>(), AiguillageImport.lireEntrees(listOf(entree("Spotify/YourLibrary.json", """{"tracks":[]}"""))))
    }
}
