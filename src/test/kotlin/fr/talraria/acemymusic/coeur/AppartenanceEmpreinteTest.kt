/*
 * Tests how AppartenanceEmpreinte judges AcoustID proposals for a file: it scores each one,
 * relegates mixed titles and compilations, and picks the earliest official release. It also reads
 * releases from AcoustID and MusicBrainz replies and finds the file's artist and title from its
 * tags or its name. The last test opens the ownership sheet from the library against stub
 * services, with the fingerprint already in the cache.
 */
package fr.talraria.acemymusic.coeur

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import fr.talraria.acemymusic.Hote
import fr.talraria.acemymusic.MainActivity
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.attendre
import fr.talraria.acemymusic.donnees.KeystoreEnMemoire
import fr.talraria.acemymusic.donnees.MediaEssai
import fr.talraria.acemymusic.ui.Destination
import fr.talraria.acemymusic.ui.MediaStoreFactice
import fr.talraria.acemymusic.ui.Navigation
import kotlinx.serialization.json.JsonObject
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
import org.robolectric.annotation.Config
import stubs.CatalogueAcoustid
import stubs.ServeurFactice

/** Job 39 : à qui appartient cette empreinte (jugement des propositions, parutions MusicBrainz ; la feuille). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppartenanceEmpreinteTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun services() = ServeurFactice.demarrer()
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Builds a distinct id in MBID form from one repeated character.
     */
    private fun id(c: Char) = "$c$c$c$c$c$c$c$c-1111-4222-8333-444455556666"

    /**
     * Defaults: a duration of 200 s, no releases and not relegated, so each test changes only what
     * it checks.
     */
    private fun prop(mbid: String, titre: String, artiste: String, score: Double, duree: Int? = 200,
                     parutions: List<ParutionAcoustid> = emptyList(), relegue: Boolean = false) =
        PropositionAcoustid(mbid, titre, listOf(artiste), score = score, duree = duree,
            parutions = parutions, relegue = relegue)

    @Test
    fun lesPropositionsSontClasseesJamaisEcartees() {
        val bonne = prop(id('a'), "Sexy Boy", "Air", 0.95)
        val releguee = prop(id('b'), "Sexy Boy", "Air", 1.0, relegue = true)
        val autre = prop(id('c'), "Autre chose", "Quelqu'un", 0.9)
        val r = AppartenanceEmpreinte.juger(listOf(releguee, autre, bonne, bonne), "Air", "Sexy Boy", 201.0)
        // Nothing is dropped: the duplicate of bonne collapses into one entry, the unrelated
        // proposal c stays, and the relegated b comes last despite its 1.0 score.
        assertEquals(listOf(id('a'), id('c'), id('b')), r.jugements.map { it.proposition.mbid })
        // With artist and title matching and a duration within 2 s, the 0.95 score passes through
        // unchanged as 95.
        assertEquals(95, r.meilleur!!.probabilite)
        assertEquals(AppartenanceEmpreinte.EtatTags.CONFORMES, r.tags)
        assertEquals("Juste à 95 %", r.meilleur!!.libelle)
        // An empty proposal list gives no best entry.
        assertTrue(AppartenanceEmpreinte.juger(emptyList(), "Air", "x", null).meilleur == null)
    }

    @Test
    fun laProbabiliteCombineScoreDureeArtistesEtTitre() {
        // 0,9 × durée à 2 s (1,0) × un artiste commun (0,8) × titre (1,0) = 72.
        val e = AppartenanceEmpreinte.evaluer(0.9, 1.0, 180.0, 182.0, "Air & Beck", "Sexy Boy", "Air", "Sexy Boy")
        assertEquals(72, e.probabilite)
        // Artists that only partly match mark the tags as needing correction.
        assertEquals(AppartenanceEmpreinte.EtatTags.A_CORRIGER, e.tags)
        // A gap of 16 s gives a factor of 0.4; an unknown duration gives 0.85, below an exact
        // match.
        assertEquals(0.4, AppartenanceEmpreinte.facteurDuree(100.0, 116.0), 0.0)
        assertEquals(0.85, AppartenanceEmpreinte.facteurDuree(null, 116.0), 0.0)
        // No artist in common gives 0.5, an unknown artist 0.9, and a different title 0.7.
        assertEquals(0.5, AppartenanceEmpreinte.facteurArtistes("Beck", "Air"), 0.0)
        assertEquals(0.9, AppartenanceEmpreinte.facteurArtistes(null, "Air"), 0.0)
        assertEquals(0.7, AppartenanceEmpreinte.facteurTitre("Kelly", "Sexy Boy"), 0.0)
        // Thresholds: 49 is FAUX, 50 is DOUTEUX and 85 is JUSTE.
        assertEquals(AppartenanceEmpreinte.Verdict.JUSTE, AppartenanceEmpreinte.verdict(85))
        assertEquals(AppartenanceEmpreinte.Verdict.DOUTEUX, AppartenanceEmpreinte.verdict(50))
        assertEquals(AppartenanceEmpreinte.Verdict.FAUX, AppartenanceEmpreinte.verdict(49))
        // A title that adds words still agrees, as "Help" does with "Help me", but "abc" does not
        // agree with "abcd".
        assertTrue(AppartenanceEmpreinte.accord("Help", "Help me"))
        assertFalse(AppartenanceEmpreinte.accord("abc", "abcd"))
    }

    @Test
    fun lesTitresComposesEtLesCompilationsSontRelegues() {
        val compil = ParutionAcoustid(id('a'), "Best of", type = "compilation")
        val album = ParutionAcoustid(id('b'), "Moon Safari", type = "album")
        // A title with " / ", a "DJ Mix" version or releases that are only compilations are
        // relegated; a single album among the releases is enough to avoid this.
        assertTrue(AppartenanceEmpreinte.relegue("A / B", "", emptyList()))
        assertTrue(AppartenanceEmpreinte.relegue("Nuit", "DJ Mix", emptyList()))
        assertFalse(AppartenanceEmpreinte.relegue("Nuit", "", emptyList()))
        assertTrue(AppartenanceEmpreinte.relegue("Nuit", "", listOf(compil)))
        assertFalse(AppartenanceEmpreinte.relegue("Nuit", "", listOf(compil, album)))
    }

    @Test
    fun lOrigineEstLaPlusAncienneParutionOfficielle() {
        val single = ParutionAcoustid(id('a'), "S", type = "single", date = "1998-02-01")
        val album = ParutionAcoustid(id('b'), "A", type = "album", date = "1998-01-16")
        val bootleg = ParutionAcoustid(id('c'), "B", type = "album", date = "1990", officielle = false)
        val live = ParutionAcoustid(id('d'), "L", type = "album", date = "1980", secondaires = listOf("live"))
        // Among official releases that are not live, the album of 1998-01-16 precedes the single
        // of 1998-02-01; the 1990 bootleg and the 1980 live album are set aside.
        assertEquals(album, AppartenanceEmpreinte.origineOfficielle(listOf(single, album, bootleg, live)))
        // Without the official filter, the 1980 live album is the oldest date and wins.
        assertEquals(live, AppartenanceEmpreinte.origine(listOf(single, album, bootleg, live)))
        // If only unofficial releases exist, there is no official origin.
        assertNull(AppartenanceEmpreinte.origineOfficielle(listOf(bootleg)))
    }

    @Test
    fun lesParutionsSeLisentDansLaReponseAcoustid() {
        val rec = analyser("""{"releasegroups":[
          {"id":"${id('9')}","type":"Album","title":"Moon Safari","releases":[
            {"id":"${id('a')}","title":"Moon Safari","country":"FR","date":{"year":1998,"month":1,"day":16},
             "medium_count":2,"mediums":[{"position":2,"track_count":10,"tracks":[{"position":3,"id":"${id('f')}"}]}]},
            {"id":"PAS-UN-MBID","title":"X"}]},
          {"id":"${id('8')}","type":"Album","secondarytypes":["Compilation"],"title":"Best of","releases":[]}],
          "releases":[{"id":"${id('a')}","title":"doublon"}]}""")!!.objet() as JsonObject
        val p = AppartenanceEmpreinte.parutions(rec)
        // The release with an invalid id and the top-level duplicate of a are skipped; the empty
        // compilation group stays as one entry under its group id.
        assertEquals(listOf(id('a'), id('8')), p.map { it.mbid })
        val a = p[0]
        // The date is built from year, month and day; "3/10" is the track position over the
        // medium's track count, and 2 is the medium's position.
        assertEquals("1998-01-16", a.date)
        assertEquals(1998, a.annee)
        assertEquals("3/10", a.numero)
        assertEquals(2, a.disque)
        assertEquals(id('f'), a.pisteMbid)
        assertEquals(id('9'), a.groupeMbid)
        assertEquals("album", a.type)
        assertTrue(p[1].groupe)
        assertEquals("compilation", p[1].type)
    }

    @Test
    fun lesGroupesEtLaParutionMusicBrainzSeLisent() {
        val va = "89ad4ac3-39f7-470e-963a-56509c546377"
        val g = AppartenanceEmpreinte.groupesMusicBrainz("""{"releases":[
          {"status":"Bootleg","release-group":{"id":"${id('1')}","title":"Moon","primary-type":"Album","first-release-date":"1998-01-16"}},
          {"status":"Official","release-group":{"id":"${id('1')}","title":"Moon","primary-type":"Album","first-release-date":"1998-01-16"}},
          {"artist-credit":[{"artist":{"id":"$va","name":"Various Artists"}}],
           "release-group":{"id":"${id('2')}","title":"Hits","primary-type":"Album","first-release-date":"1997"}}]}""")
        // The two releases of group 1 collapse into one, and group 2, dated 1997, comes before
        // group 1, dated 1998.
        assertEquals(listOf(id('2'), id('1')), g.map { it.mbid })
        // The credit to Various Artists turns an Album primary type into "compilation".
        assertEquals("compilation", g[0].type)
        // One Official release is enough to make the group official, even though a Bootleg of it
        // comes first.
        assertTrue(g[1].officielle)
        val infos = AppartenanceEmpreinte.lireParution("""{"date":"1999-05-01","country":"XW",
          "relations":[{"type":"discogs","url":{"resource":"https://evil.example/x"}},
                       {"type":"discogs","url":{"resource":"https://www.discogs.com/release/123"}}],
          "releases":[{"date":"1998-03","country":"FR"}]}""")!!
        // The Discogs relation on another host is skipped; the year and the country come from the
        // releases entry (1998, FR), not from the top-level 1999 and XW.
        assertEquals(AppartenanceEmpreinte.InfosParution("https://www.discogs.com/release/123", 1998, "FR"), infos)
    }

    @Test
    fun lIdentiteDuFichierVientDesTagsPuisDuNom() {
        // With no tags, the name loses its folder, track number, year and extension.
        assertEquals("Air" to "Sexy Boy", AppartenanceEmpreinte.identiteFichier(null, null, "x/03 - Air - Sexy Boy (1998).mp3"))
        // A tag wins over the name, but an empty title tag falls back to the title in the name.
        assertEquals("Beck" to "Sexy Boy", AppartenanceEmpreinte.identiteFichier("Beck", "", "Air - Sexy Boy.mp3"))
        // "<Unknown>" as the artist gives an empty artist.
        assertEquals("" to "Piste", AppartenanceEmpreinte.identiteIndex("<Unknown>", "Piste", "Piste.mp3"))
        // 245 s shows as "4:05".
        assertEquals("4:05", AppartenanceEmpreinte.duree(245))
        // An id that is not an MBID gives no URL.
        assertNull(AppartenanceEmpreinte.urlGroupes("pas-un-id"))
    }

    /**
     * Menu du fichier › « À qui appartient cette empreinte… » : AcoustID (stand-in) nomme l'enregistrement et ses
     * parutions. Robolectric n'a pas de décodeur : l'empreinte du fichier est déjà dans le cache, par sa signature.
     */
    @Test
    fun laFeuilleListeLesParutionsDeLEmpreinte() {
        // Keys typed in the app are kept through the keystore, which Robolectric lacks, so an
        // in-memory one is installed first.
        KeystoreEnMemoire.installer()
        val app = ApplicationProvider.getApplicationContext<RadiosApp>()
        // The fingerprint is seeded under the file's signature string, since no decoder can
        // compute it here.
        MediaEssai.semerEmpreinte(app, "content://media/external/audio/media/${MediaStoreFactice.ID}|4000000|1700000000")
        MediaStoreFactice.installer()
        Hote.brancherLectureService()
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            compose.onNodeWithText("Pas maintenant").performClick()
            app.locaux.rescanner()
            // Rescanning is asynchronous, so the test waits up to 10 s for the file's record.
            compose.waitUntil(10_000) { app.locaux.fiche(MediaStoreFactice.ID) != null }
            Navigation.ouvrir(Destination.cles(ServiceCle.ACOUSTID))
            compose.waitForIdle()
            // The key known to the stub catalogue is typed and saved, so AcoustID calls can be
            // made.
            compose.onNodeWithTag("champ-cle-acoustid").performTextInput(CatalogueAcoustid.CLE)
            compose.onNodeWithTag("enregistrer-acoustid").performClick()
            Navigation.ouvrir(Destination.bibliotheque())
            compose.attendre("Titres 1")
            compose.onNodeWithTag("menu-fichier", useUnmergedTree = true).performClick()
            compose.onNodeWithTag("menu-appartenance", useUnmergedTree = true).performClick()
            // Each release is listed as "title · type · year · country"; the wait covers the
            // network call and the debounce.
            compose.attendre("Homework · album · 1997 · FR")
            compose.onNodeWithTag("appartenance-verdict").assertTextEquals("Juste à 98 %")
            compose.onNodeWithText("Around the World · single · 1997 · FR").assertExists()
            compose.onNodeWithText("Musique, Vol. 1: 1993–2005 · compilation · 2006 · FR").assertExists()
        }
    }
}
