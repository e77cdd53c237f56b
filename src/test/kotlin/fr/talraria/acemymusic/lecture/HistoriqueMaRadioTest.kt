/*
 * Tests the Ma radio listening history at three levels. First, the playback service writes a row
 * when a title is left or the queue is stopped. Second, the HistoriqueMaRadio store handles
 * retention on write, day reads, key completion and a manual purge that bumps its version, and
 * HistoriqueMaRadioStats counts the rows. Third, the history tab of MainActivity ranks titles and
 * opens a day. diffusion builds rows so that a test only chooses id, artist, title, start,
 * listened seconds and key. Reads are filtered to the test's own artists because the store can
 * hold other rows.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package fr.talraria.acemymusic.lecture

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import fr.talraria.acemymusic.Hote
import fr.talraria.acemymusic.MainActivity
import fr.talraria.acemymusic.coeur.HistoriqueMaRadioStats
import fr.talraria.acemymusic.coeur.MaRadio
import fr.talraria.acemymusic.donnees.DiffusionMaRadio
import fr.talraria.acemymusic.donnees.HistoriqueMaRadio
import fr.talraria.acemymusic.lecture.BancLecture.app
import fr.talraria.acemymusic.lecture.BancLecture.jusqua
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** L'historique de Ma radio : noté par la lecture, relu par l'écran avec ses statistiques. */
@RunWith(RobolectricTestRunner::class)
class HistoriqueMaRadioTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun fermer() = BancLecture.fermer()

    /**
     * fin is debut plus the listened seconds truncated, e.g. debut 1000 and ecoute 12.0 give 1012.
     * passe compares ecoute with HistoriqueMaRadio.PASSE_S; in the statistics test only the
     * 12-second row counts as passed.
     */
    private fun diffusion(id: String, artiste: String, titre: String, debut: Long, ecoute: Double, cle: String = "") =
        DiffusionMaRadio(debut = debut, fin = debut + ecoute.toLong(), ecoute = ecoute, passe = ecoute < HistoriqueMaRadio.PASSE_S,
            entier = false, issue = "suivant", relatif = "Musique", nom = "$titre.mp3", id = id,
            artiste = artiste, titre = titre, album = "", origine = "rotation", cle = cle)

    @Test
    fun unTitreDeMonMixQuitteSeNoteDansLHistorique() {
        val svc = BancLecture.brancher()
        svc.player.setMediaItems(runBlocking { svc.maRadioFile("maradio", nouveau = true) })
        // Waits for a current title, so the first item has really started before it is left.
        assertTrue(jusqua { EtatLecture.titre.value != null })
        val premier = MaRadio.morceauDe(svc.player.getMediaItemAt(0).mediaId)!!
        // Moving to the second item leaves the first, which must then appear in the history.
        svc.player.seekTo(1, 0)
        val historique = HistoriqueMaRadio.de(app)
        var ligne: DiffusionMaRadio? = null
        assertTrue(jusqua {
            // lastOrNull takes the newest row for that id, because one track can be noted several
            // times.
            ligne = runBlocking { historique.toutes() }.lastOrNull { it.id == premier.toString() }
            ligne != null
        })
        // The artist and title are checked against the BancLecture library entry with the same
        // track number.
        val attendu = BancLecture.morceaux.first { it.id == premier }
        assertEquals(attendu.artiste to attendu.titre, ligne!!.artiste to ligne!!.titre)
        assertEquals("rotation", ligne!!.origine)
        // « Arrêter » (plus aucun morceau) : le titre en cours se note arrêté.
        val second = MaRadio.morceauDe(svc.player.getMediaItemAt(1).mediaId)!!.toString()
        // Stopping and then emptying the queue leaves no next title, so the second track's row
        // must end with issue "arret".
        svc.player.stop(); svc.player.clearMediaItems()
        assertTrue(jusqua { runBlocking { historique.toutes() }.lastOrNull { it.id == second }?.issue == "arret" })
    }

    @Test
    fun lHistoriqueSePurgeSeLitParJourEtDonneSesStatistiques() = runBlocking {
        BancLecture.brancher()
        val h = HistoriqueMaRadio.de(app)
        val base = System.currentTimeMillis() / 1000 + 7_200
        // Au-delà de la rétention (365 jours), l'ancien passage part quand un nouveau se note.
        h.noter(diffusion("901", "Zeta", "Ancien", base - 400 * 86_400L, 200.0))
        h.noter(diffusion("902", "Zeta", "Souvent", base, 180.0))
        h.noter(diffusion("902", "Zeta", "Souvent", base + 300, 12.0, cle = "k902"))
        h.noter(diffusion("903", "Eta", "Rare", base + 600, 200.0))
        // entrees lists rows oldest first; the two Zeta rows keep their order of writing.
        val miens = h.entrees().filter { it.artiste == "Zeta" || it.artiste == "Eta" }
        assertEquals(listOf("Souvent", "Souvent", "Rare"), miens.map { it.titre })

        // Le jour affiché : ses écoutes, la plus récente en tête, et ses statistiques.
        val jour = h.jour(base - 60).filter { it.artiste == "Zeta" || it.artiste == "Eta" }
        // jour returns that day's rows newest first: base+600, base+300, base.
        assertEquals(listOf(base + 600, base + 300, base), jour.map { it.debut })
        val stats = HistoriqueMaRadioStats.statistiques(miens)
        // Zeta – Souvent: 2 plays, 1 of them passed (the 12-second one), last heard at base+300.
        assertEquals(HistoriqueMaRadioStats.Compte("Zeta", "Souvent", 2, 1, base + 300), stats.plus.first())
        // 3 plays, 2 distinct titles, 1 pass, and 392 seconds = 180 + 12 + 200.
        assertEquals(listOf(3L, 2L, 1L, 392L), listOf(stats.ecoutes, stats.titres, stats.passes).map { it.toLong() } + stats.dureeS)

        // La clé audio ne se pose que là où elle manque.
        h.completerCles { if (it == 902L) "k-nouvelle" else null }
        assertEquals(setOf("k-nouvelle", "k902"), h.toutes().filter { it.id == "902" }.map { it.cle }.toSet())

        // Purge à la main : ce qui dépasse les jours demandés, et l'écran est prévenu.
        h.noter(diffusion("904", "Zeta", "Vieux", base - 30 * 86_400L, 100.0))
        // The version is read before the purge, which must raise it by exactly one.
        val version = h.version.value
        // A 7-day limit removes at least the 30-day-old row just noted.
        assertTrue(h.purger(7) >= 1)
        assertTrue(h.toutes().none { it.id == "904" })
        assertEquals(version + 1, h.version.value)
    }

    /** L'onglet Historique de Ma radio : les plus et les moins joués, puis le jour choisi dans la carte des jours. */
    @Test
    @Config(qualifiers = "w411dp-h1600dp-xhdpi")
    fun lOngletHistoriqueClasseLesTitresEtOuvreUnJour() {
        val h = HistoriqueMaRadio.de(app)
        // One minute past today's local midnight, so all three rows land on today's card in the
        // day map.
        val base = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond() + 60
        runBlocking {
            h.noter(diffusion("912", "Omega", "Souvent", base, 180.0))
            h.noter(diffusion("912", "Omega", "Souvent", base + 300, 12.0))
            h.noter(diffusion("913", "Psi", "Rare", base + 600, 200.0))
        }
        // The playback service is connected before the activity is built.
        Hote.brancherLectureService()
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            compose.onNodeWithText("Pas maintenant").performClick()
            compose.onNodeWithTag("tuile-ma-radio").performClick()
            compose.onNodeWithText("Historique").performClick()
            compose.waitForIdle()
            // De haut en bas : « Les plus joués » puis « Les moins joués ».
            val lignes = compose.onAllNodesWithText(" – ", substring = true).fetchSemanticsNodes()
                .sortedBy { it.boundsInRoot.top }.map { it.config[SemanticsProperties.Text].joinToString() }
                .filter { it.startsWith("Omega") || it.startsWith("Psi") }
            // Most played first: Omega (2 plays) before Psi. The least played list repeats them in
            // reverse.
            assertEquals(listOf("Omega – Souvent", "Psi – Rare", "Psi – Rare", "Omega – Souvent"), lignes)
            // The day card's label begins with the French-formatted date followed by " · ", and
            // the opened day shows the bare date.
            val jour = LocalDate.now().format(DateTimeFormatter.ofPattern("EEE d MMM yyyy", Locale.FRENCH))
            compose.onNodeWithText("$jour · ", substring = true).performClick()
            compose.waitForIdle()
            compose.onNodeWithText(jour).assertExists()
        }
    }
}
