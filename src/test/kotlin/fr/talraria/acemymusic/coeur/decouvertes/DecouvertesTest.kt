/*
 * Checks the readers for three free-music catalogues on replies typed out in the test. Dogmazic
 * gives a session, an error, songs and genres, plus genre suggestions ranked from the user's
 * library. ccMixter gives titles, a count and a random starting offset. Archive.org gives album
 * ids, then each album's titles. Entries without a usable audio URL are dropped, and unreadable
 * input gives an empty result.
 */
package fr.talraria.acemymusic.coeur.decouvertes

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import kotlin.random.Random

/** Musique libre à découvrir (job 18) : réponses Dogmazic, ccMixter et Archive.org écrites ici. */
class DecouvertesTest {
    @Test
    fun dogmazicLitSessionGenresEtTitres() {
        assertEquals(Dogmazic.Session("abc", "2030-01-01"), Dogmazic.session("""{"auth":"abc","session_expire":"2030-01-01"}"""))
        // A blank auth token gives no session.
        assertNull(Dogmazic.session("""{"auth":" "}"""))
        assertEquals(Dogmazic.Erreur("4701", "Invalid key"), Dogmazic.erreur("""{"error":{"errorCode":"4701","errorMessage":"Invalid key"}}"""))
        val titres = Dogmazic.titres("""{"song":[
            {"id":5,"title":"Jour","artist":{"name":"Ann"},"album":"Disque","time":"245.7","url":"https://play.dogmazic.net/s/5.mp3","genre":[{"name":"Rock"}],"license":"CC BY"},
            {"id":6,"title":"Ftp","url":"ftp://x/6.mp3"},
            {"id":7,"name":"Sans titre","url":"http://play.dogmazic.net/s/7.mp3","time":"n/a"}]}""")
        // The ftp URL drops song 6. Song 7 has no title, so its name is used instead.
        assertEquals(listOf("5", "7"), titres.map { it.id })
        // A time of "245.7" is cut to 245 s, and the genre objects become their names.
        assertEquals(TitreDecouvert("5", "Jour", "Ann", "Disque", listOf("Rock"), 245, "https://play.dogmazic.net/s/5.mp3", null, "CC BY"), titres[0])
        // A time of "n/a" gives no duration.
        assertNull(titres[1].dureeS)
        assertEquals(emptyList<TitreDecouvert>(), Dogmazic.titres("<html>"))
    }

    @Test
    fun lesGenresProposesSuiventLaBibliothequePuisLeCatalogue() {
        val catalogue = Dogmazic.genres("""[{"id":"1","name":"Rock","songs":"50"},{"id":"2","name":"Électro","songs":"900"},
            {"id":"3","name":"Jazz","songs":"10"},{"id":"4","name":"Vide","songs":"0"},{"id":"5","name":"Blues"}]""")
        assertEquals(5, catalogue.size)
        // Library counts match catalogue names regardless of case and accents ("ELECTRO" matches
        // "Électro"). Jazz, at 30, comes before Électro, at 2. Vide, though highest in the
        // library, is left out because its catalogue count is 0, and Rock, the largest remaining
        // catalogue genre, fills the third slot.
        val proposes = Dogmazic.genresProposes(mapOf("jazz" to 30, "ELECTRO" to 2, "vide" to 99), catalogue, max = 3)
        assertEquals(listOf("Jazz", "Électro", "Rock"), proposes.map { it.nom })
    }

    @Test
    fun ccMixterGardeLePremierFichierAudioEnHttps() {
        val titres = CcMixter.titres("""[
            {"upload_id":"10","upload_name":"Remix","user_name":"DJ","license_name":"Attribution",
             "upload_extra":{"usertags":"electro, ,chill,ambient,extra"},
             "files":[{"download_url":"https://ccmixter.org/a.zip","file_format_info":{"mime_type":"application/zip"}},
                      {"download_url":"http://ccmixter.org/a.mp3","file_format_info":{"mime_type":"audio/mpeg"}},
                      {"download_url":"https://ccmixter.org/b.mp3","file_format_info":{"mime_type":"audio/mpeg"}}]},
            {"upload_id":"11","upload_name":"Sans audio","files":[]}]""")
        val t = titres.single()
        // The zip file is skipped because it is not audio, the plain-http mp3 is skipped too, and
        // the https mp3 is kept.
        assertEquals("https://ccmixter.org/b.mp3", t.url)
        // Blank tags are dropped, and only the first three are kept.
        assertEquals(listOf("electro", "chill", "ambient"), t.genres)
        assertEquals(SourceDecouverte.CCMIXTER, t.source)
        // The count is read from inside the brackets, and text with no number gives 0.
        assertEquals(1234, CcMixter.compte(" [1234] "))
        assertEquals(0, CcMixter.compte("oops"))
        // A total of 20 gives offset 0.
        assertEquals(0, CcMixter.depart(20))
        val d = CcMixter.depart(100, 30, Random(1))
        // With 100 items and a window of 30, the random offset stays within 0 to 70.
        assertEquals(true, d in 0..70)
    }

    @Test
    fun archiveOrgPrefereLesMp3VbrEtEncodeLesChemins() {
        // Blank identifiers are skipped.
        assertEquals(listOf("album-1", "album-2"), ArchiveNetlabels.albums("""{"response":{"docs":[{"identifier":"album-1"},{"identifier":" "},{"identifier":"album-2"}]}}"""))
        assertEquals(emptyList<String>(), ArchiveNetlabels.albums("{}"))
        val titres = ArchiveNetlabels.titres("album-1", """{
            "metadata":{"title":"Album","creator":["Label"],"licenseurl":"https://creativecommons.org/licenses/by-nc-sa/4.0/"},
            "files":[{"name":"cd 1/a b.mp3","format":"VBR MP3","length":"61.9"},
                     {"name":"cd 1/a b_64kb.mp3","format":"64Kbps MP3"},
                     {"name":"a.flac","format":"Flac"}]}""")
        val t = titres.single()
        // Each path segment is percent-encoded (the space becomes %20), while the "/" between
        // segments is kept.
        assertEquals("https://archive.org/download/album-1/cd%201/a%20b.mp3", t.url)
        // The title is the file name without its folder and extension. The 64 kb/s copy and the
        // FLAC file give no title.
        assertEquals("a b", t.titre)
        assertEquals("Label", t.artiste)
        // A length of "61.9" is cut to 61 s.
        assertEquals(61, t.dureeS)
        // The licence text comes from the Creative Commons URL.
        assertEquals("BY-NC-SA 4.0", t.licence)
        assertEquals("Domaine public", ArchiveNetlabels.titres("x", """{"metadata":{"licenseurl":"http://creativecommons.org/publicdomain/zero/1.0/"},"files":[{"name":"t.mp3","format":"MP3"}]}""").single().licence)
    }
}
