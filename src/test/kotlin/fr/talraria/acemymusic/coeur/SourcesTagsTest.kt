/*
 * Checks that the three tag sources turn JSON replies, typed out in the test, into tag proposals
 * without any network call. MusicBrainz is read from one recording document and from a search
 * reply. Discogs is read from one release and from a search list. TheAudioDB is read through a
 * lookup function that maps each URL to a reply body, so the test supplies every answer the code
 * asks for. Each case also passes an empty or malformed reply and expects an empty list or null,
 * not an exception.
 */
package fr.talraria.acemymusic.coeur

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Sources de tags (job 26) : réponses MusicBrainz, Discogs et TheAudioDB écrites ici. */
class SourcesTagsTest {
    private val requete = RequeteTags(artiste = "Björk", titre = "Jóga")
    private val rec = "11111111-1111-1111-1111-111111111111"
    private val rel1 = "22222222-2222-2222-2222-222222222222"
    private val rel2 = "33333333-3333-3333-3333-333333333333"

    /**
     * The recording has three releases: a bootleg in group g2, and two official releases that
     * share group g1. Only the first of those two carries a date and a medium, with this track at
     * position 3 of 10.
     */
    private val enregistrement = """
        {"id":"$rec","title":"Jóga","length":305000,
         "artist-credit":[{"name":"Björk","joinphrase":""}],
         "genres":[{"name":"trip hop","count":2},{"name":"art pop","count":5}],
         "releases":[
           {"id":"$rel2","title":"Live Bootleg","status":"Bootleg","date":"1996",
            "release-group":{"id":"g2","primary-type":"Album"}},
           {"id":"$rel1","title":"Homogenic","status":"Official","date":"1997-09-22",
            "release-group":{"id":"g1","primary-type":"Album","first-release-date":"1997-09-20"},
            "media":[{"position":1,"track-count":10,"tracks":[{"id":"t1","position":3}]}]},
           {"id":"44444444-4444-4444-4444-444444444444","title":"Encore","status":"Official",
            "release-group":{"id":"g1","primary-type":"Album"}}
         ]}
    """.trimIndent()

    @Test
    fun unEnregistrementMusicBrainzDonneUneParutionOfficielleParGroupe() {
        // One proposal comes out per release group, so the second g1 release is dropped, and the
        // official release is listed before the bootleg.
        val props = MusicBrainzTags.depuisEnregistrement(enregistrement, requete, 90, ViaTags.TEXTE)
        assertEquals(listOf("$rec:$rel1", "$rec:$rel2"), props.map { it.id })
        val p = props.first().champs
        assertEquals("Homogenic", p.album)
        // The track number is the track's position over the medium's track-count (3 and 10), and
        // the disc is the medium's position.
        assertEquals("3/10", p.piste)
        assertEquals("1", p.disque)
        // The genre with the higher count wins (art pop with 5 over trip hop with 2) and comes
        // back in title case. The full genre list on the next lines keeps that same count order.
        assertEquals("Art Pop", p.genre)
        // The release-group first date and the release date both start with 1997, so either one
        // gives the year.
        assertEquals(1997, p.anneeAlbum)
        // A length of 305000 ms becomes 305 seconds.
        assertEquals(305, props.first().duree)
        assertEquals("https://coverartarchive.org/release/$rel1/front-250", props.first().pochetteUrl)
        assertEquals(listOf("Art Pop", "Trip Hop"), props.first().genres)
        // A recording with no releases gives no proposal at all, not one without an album.
        assertEquals(emptyList<PropositionTags>(), MusicBrainzTags.depuisEnregistrement("""{"id":"$rec"}""", requete, 90, ViaTags.TEXTE))
    }

    @Test
    fun laRechercheMusicBrainzPrefereLesAlbumsOfficielsPuisLaDuree() {
        // There are four hits: a bootleg scored 97, an official album scored 93, an id that is not
        // a UUID, and a hit with neither length nor releases.
        val recherche = """
            {"recordings":[
              {"id":"$rel2","score":97,"length":100000,"releases":[{"status":"Bootleg","release-group":{"primary-type":"Album"}}]},
              {"id":"$rec","score":93,"length":305000,"releases":[{"status":"Official","release-group":{"primary-type":"Album"}}]},
              {"id":"PAS-UN-UUID","score":100},
              {"id":"$rel1","score":80}
            ]}
        """.trimIndent()
        val r = MusicBrainzTags.resultatsRecherche(recherche)
        // The non-UUID hit is dropped, which leaves three results.
        assertEquals(3, r.size)
        // The official album is read before the bootleg despite its lower score (93 against 97),
        // and the hit without releases is not read.
        assertEquals(listOf(rec, rel2), MusicBrainzTags.aLire(r))
        // r[1] is the 305 s recording, and a file of 312 s, 7 s away from it, still counts as the
        // same duration.
        assertTrue(MusicBrainzTags.memeDuree(r[1], 312.0))
        assertNull(MusicBrainzTags.urlEnregistrement("PAS-UN-UUID"))
        // For a 5 s file, the form-encoded duration clause reads dur:[0 TO 15000], in
        // milliseconds.
        assertTrue(MusicBrainzTags.urlRecherche("A", "B", 5.0).contains("dur%3A%5B0+TO+15000%5D"))
    }

    @Test
    fun uneNoticeDiscogsDonneLaPisteDeLaChansonDemandee() {
        // A heading row with no position comes before the tracks. The requested title is the
        // second of two tracks on disc 1, and a third track sits on disc 2.
        val notice = """
            {"id":77,"title":"Homogenic","year":1997,"uri":"https://www.discogs.com/release/77",
             "artists":[{"name":"Björk (2)","join":"&"},{"name":"Ensemble","anv":"L'Ensemble"}],
             "styles":["Trip Hop"],"genres":["Electronic"],
             "images":[{"type":"secondary","uri":"https://i.discogs.com/b.jpg"},{"type":"primary","uri":"https://i.discogs.com/a.jpg","uri150":"https://i.discogs.com/a150.jpg"}],
             "tracklist":[
               {"type_":"heading","title":"Face A"},
               {"position":"1-01","title":"Hunter","duration":"4:15"},
               {"position":"1-02","title":"Jóga","duration":"5:05"},
               {"position":"2-01","title":"Bachelorette","duration":"5:12"}
             ]}
        """.trimIndent()
        val p = DiscogsTags.depuisParution(notice, requete)!!
        // The id joins the release id and the track's position.
        assertEquals("77:1-02", p.id)
        assertEquals("Jóga", p.champs.titre)
        // "1-02" splits into disc 1 and track 2. The total of 2 counts only the tracks of disc 1,
        // leaving out the heading and the disc 2 track.
        assertEquals("2/2", p.champs.piste)
        assertEquals("1", p.champs.disque)
        // The " (2)" suffix is removed, the join "&" links the two names, and the second artist's
        // anv replaces its name.
        assertEquals("Björk & L'Ensemble", p.champs.artisteAlbum)
        assertEquals("Trip Hop", p.champs.genre)
        // "5:05" gives 5 × 60 + 5 = 305 seconds.
        assertEquals(305, p.duree)
        // The primary image wins over the secondary one listed before it, and its uri150 is used,
        // not its uri.
        assertEquals("https://i.discogs.com/a150.jpg", p.pochetteUrl)
        // Styles come before genres.
        assertEquals(listOf("Trip Hop", "Electronic"), p.genres)
        assertNull(DiscogsTags.depuisParution("""{"tracklist":[]}""", requete))
        // The text id "x" is skipped and the id 3 is not returned.
        assertEquals(listOf(1L, 2L), DiscogsTags.parutionsRecherche("""{"results":[{"id":1},{"id":"x"},{"id":2},{"id":3}]}"""))
        // The text "0" maps to the full pause, and a missing value maps to no pause.
        assertEquals(DiscogsTags.PAUSE_LIMITE_MS, DiscogsTags.pauseLimiteMs("0"))
        assertEquals(0L, DiscogsTags.pauseLimiteMs(null))
    }

    @Test
    fun theAudioDbLitLeMorceauPuisSonAlbum() {
        // The map keys are the URLs the code itself builds, so any other URL gets null. The track
        // reply points to album 9.
        val reponses = mapOf(
            TheAudioDbTags.urlMorceau("Björk", "Jóga") to
                """{"track":[{"idTrack":"32","idAlbum":"9","strTrack":"Jóga","strArtist":"Björk","strAlbum":"Homogenic","intDuration":"305000","intTempo":"0","intTrackNumber":"3","strGenre":"Electronic"}]}""",
            TheAudioDbTags.urlAlbum("9") to """{"album":[{"intYearReleased":"1997","strArtist":"Björk","strAlbumThumb":"https://r2.theaudiodb.com/a.jpg"}]}""",
        )
        // chercher runs the track lookup first, then the album lookup with the track's idAlbum.
        val p = TheAudioDbTags.chercher(requete) { reponses[it] }.single()
        // Both years and the album artist come from the album reply, and the track number stays
        // "3" with no total.
        assertEquals(ChampsTags(titre = "Jóga", artiste = "Björk", artisteAlbum = "Björk", album = "Homogenic", annee = 1997, anneeAlbum = 1997, piste = "3", genre = "Electronic"), p.champs)
        assertEquals(305, p.duree)
        // The link is built from idTrack 32.
        assertEquals("https://www.theaudiodb.com/track/32", p.lien)
        assertEquals("https://r2.theaudiodb.com/a.jpg", p.pochetteUrl)
        // A request with no artist returns an empty list without calling the lookup, which here
        // would throw.
        assertEquals(emptyList<PropositionTags>(), TheAudioDbTags.chercher(RequeteTags(titre = "x")) { error("aucune requête") })
        // A null track array gives an empty list.
        assertEquals(emptyList<PropositionTags>(), TheAudioDbTags.chercher(requete) { """{"track":null}""" })
    }
}
