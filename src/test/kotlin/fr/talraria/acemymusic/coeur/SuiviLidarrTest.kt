/*
 * Checks how Lidarr album requests are followed. The queue JSON gives the album ids being
 * downloaded, the album JSON gives each album's completion, and appliquer uses both to move a
 * request from DEMANDE to TELECHARGEMENT to finished. Other cases cover when a poll is due, how
 * long finished requests are kept, the JSON round trip of a request, and small helpers that read
 * Lidarr replies.
 */
package fr.talraria.acemymusic.coeur

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 42 : demander des albums à Lidarr et suivre leur téléchargement. */
class SuiviLidarrTest {
    private val mbid = "aaaaaaaa-1111-4222-8333-444455556666"
    private val demande = DemandeLidarr("c", mbid, "art", "Moon Safari", le = 1_000)

    @Test
    fun uneDemandePasseDeDemandeeATelechargee() {
        // Duplicate album ids collapse into one, and the record without albumId is skipped.
        val file = SuiviLidarr.enTelechargement("""{"records":[{"albumId":7},{"albumId":7},{"x":1}]}""")
        assertEquals(setOf(7), file)
        // Album 7 is incomplete because it has no track file, even at 100 %. Album 8 is complete,
        // and the entry without an id is dropped.
        val albums = SuiviLidarr.etats("""[{"id":7,"foreignAlbumId":"$mbid","statistics":{"trackFileCount":0,"percentOfTracks":100}},
            {"id":8,"foreignAlbumId":"autre","statistics":{"trackFileCount":10,"percentOfTracks":100.0}},{"foreignAlbumId":"x"}]""")
        assertEquals(listOf(EtatAlbumLidarr(7, mbid, false), EtatAlbumLidarr(8, "autre", true)), albums)
        // The request finds album 7 through its MusicBrainz id. Since 7 is in the queue, the
        // request moves to TELECHARGEMENT and records idLidarr 7.
        val enCours = SuiviLidarr.appliquer(listOf(demande), file, albums).single()
        assertEquals(EtatDemandeLidarr.TELECHARGEMENT, enCours.etat)
        assertEquals(7, enCours.idLidarr)
        // Once idLidarr is set, the match goes by that id, so the "?" foreign id does not matter,
        // and le keeps the request time.
        val fini = SuiviLidarr.appliquer(listOf(enCours), file, listOf(EtatAlbumLidarr(7, "?", true))).single()
        assertTrue(fini.terminee)
        assertEquals(1_000L, fini.le)
        // With no queue and no album, the request stays DEMANDE.
        assertEquals(EtatDemandeLidarr.DEMANDE, SuiviLidarr.appliquer(listOf(demande), emptySet(), emptyList()).single().etat)
    }

    @Test
    fun leSuiviAttendSonIntervalleEtPurgeLesVieillesDemandes() {
        val l = listOf(demande)
        // A poll is due once the third argument reaches the second plus INTERVALLE_MS, and not one
        // millisecond earlier. It is also due when the third argument is below the second.
        assertTrue(SuiviLidarr.doitSuivre(l, 0, 5))
        assertFalse(SuiviLidarr.doitSuivre(l, 10, 10 + SuiviLidarr.INTERVALLE_MS - 1))
        assertTrue(SuiviLidarr.doitSuivre(l, 10, 10 + SuiviLidarr.INTERVALLE_MS))
        assertTrue(SuiviLidarr.doitSuivre(l, 10_000, 5))
        val finie = demande.copy(etat = EtatDemandeLidarr.TELECHARGE)
        // With only finished requests, there is nothing to poll.
        assertFalse(SuiviLidarr.doitSuivre(listOf(finie), 0, 5))
        // The finished request, with le 1 000, is dropped once the time reaches 1 000 +
        // GARDE_TERMINEE_S and kept one second earlier. The pending request is kept in both calls.
        assertEquals(listOf(demande), SuiviLidarr.purger(listOf(demande, finie), 1_000 + SuiviLidarr.GARDE_TERMINEE_S))
        assertEquals(2, SuiviLidarr.purger(listOf(demande, finie), 999 + SuiviLidarr.GARDE_TERMINEE_S).size)
    }

    @Test
    fun lesDemandesEtLesReponsesSeLisent() {
        val d = demande.copy(idLidarr = 7, etat = EtatDemandeLidarr.TELECHARGEMENT)
        assertEquals(d, SuiviLidarr.depuisJson(SuiviLidarr.versJson(d)))
        assertEquals(demande, SuiviLidarr.depuisJson(SuiviLidarr.versJson(demande)))
        // A stored request that lacks its fields reads back as null.
        assertNull(SuiviLidarr.depuisJson("""{"cle":"c"}"""))
        assertEquals("4.0.1", Lidarr.version("""{"version":" 4.0.1 "}"""))
        // Duplicate and blank paths are dropped, and the first-seen order is kept.
        assertEquals(listOf("/music", "/autre"), Lidarr.dossiers("""[{"path":"/music"},{"path":"/music"},{"path":" "},{"path":"/autre"}]"""))
        assertEquals("Clé d'API refusée par Lidarr", Lidarr.messageErreur(401))
        assertEquals("Lidarr a répondu 500", Lidarr.messageErreur(500))
        // Only the last four characters show, behind four dots, and a five-character key gives
        // null.
        assertEquals("••••cdef", Lidarr.masquer("0123456789abcdef"))
        assertNull(Lidarr.masquer("court"))
    }
}
