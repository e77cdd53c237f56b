/*
 * Tests the capture used to resume local playback. It is started from a list of ids and moved by
 * each played track and position. It is written to text and read back, cleaned when files vanish,
 * and shown as a time and a one-line summary.
 */
package fr.talraria.acemymusic.coeur

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class RepriseLocaleTest {
    /**
     * Each id is paired with two values; the first, id × 100, is what retrouver later sees as
     * taille, so id 20 carries 2000.
     */
    private val e = RepriseLocale.commencer(
        ids = listOf(10, 20, 10, 30), identite = { it * 100 to it * 1000 },
        origine = "Album X", melange = false, maintenant = 5,
    )!!

    @Test
    fun lEcouteSeMemoriseEtSeRelit() {
        // The repeated 10 is kept only once.
        assertEquals(listOf(10L, 20L, 30L), e.ids)
        val relue = RepriseLocale.lire(RepriseLocale.serialiser(RepriseLocale.position(e.copy(courant = 1), 20, 65_000, 9)))
        assertEquals(1, relue?.courant)
        assertEquals(65_000L, relue?.positionMs)
        // aJouer starts from the current index, so the first title is left out.
        assertEquals(listOf(20L, 30L), RepriseLocale.aJouer(relue!!))
    }

    @Test
    fun uneCaptureSansTitreOuUnTexteInvalideNeSeRejouentPas() {
        assertNull(RepriseLocale.commencer(emptyList(), { null }, "x", false, 0))
        assertNull(RepriseLocale.lire("{pas du json"))
        assertNull(RepriseLocale.lire(RepriseLocale.serialiser(e.copy(origine = " "))))
        // An out-of-range index of 9 is clamped to the last one, 2. A blank origine makes the text
        // unreadable, while an empty one when starting gives Origine.TOUT.
        assertEquals(2, RepriseLocale.lire(RepriseLocale.serialiser(e.copy(courant = 9, positionMs = -4)))?.courant)
        assertEquals(RepriseLocale.Origine.TOUT, RepriseLocale.commencer(listOf(1), { null }, "", false, 0)?.origine)
    }

    @Test
    fun unTitreJoueDeplaceLeCurseurOuRemplaceLeSuivant() {
        // A title already in the list only moves the cursor. A new one replaces the next title, or
        // the current one when it is the last.
        assertEquals(2, RepriseLocale.morceau(e, 30, 0).courant)
        val autre = RepriseLocale.morceau(e, 99, 0)
        assertEquals(listOf(10L, 99L, 30L), autre.ids)
        assertEquals(1, autre.courant)
        val fin = RepriseLocale.morceau(e.copy(courant = 2), 77, 0)
        assertEquals(listOf(10L, 20L, 77L), fin.ids)
        // Le titre remplacé ne lègue pas sa clé audio au nouveau.
        val avecCles = RepriseLocale.commencer(listOf(10, 20), { null }, "x", false, 0, { "k$it" })!!
        assertEquals("k99", RepriseLocale.completerCles(RepriseLocale.morceau(avecCles, 99, 0)) { "k$it" }.fichiers[1].cle)
        // Une position d'un autre titre que le courant est ignorée.
        assertSame(e, RepriseLocale.position(e, 30, 1_000, 0))
    }

    @Test
    fun leNettoyageRetrouveOuRetireLesAbsents() {
        val m = e.copy(courant = 1, positionMs = 4_000)
        // Losing the current title with no match removes it, leaves the cursor on the title that
        // followed and resets the position. When retrouver finds its size, the new id takes its
        // place and the position stays. With only 10 left, the capture is dropped.
        val sansB = RepriseLocale.nettoyer(m, present = { it != 20L }, retrouver = { null })!!
        assertEquals(listOf(10L, 30L), sansB.ids)
        assertEquals(1, sansB.courant)
        assertEquals(0L, sansB.positionMs)
        val retrouve = RepriseLocale.nettoyer(m, present = { it != 20L }, retrouver = { if (it.taille == 2000L) 21L else null })!!
        assertEquals(listOf(10L, 21L, 30L), retrouve.ids)
        assertEquals(4_000L, retrouve.positionMs)
        assertNull(RepriseLocale.nettoyer(m, present = { it == 10L }, retrouver = { null }))
    }

    @Test
    fun remplacerGardeLesIdsUniques() {
        assertEquals(listOf(10L, 25L, 30L), RepriseLocale.remplacer(e, 20, 25).ids)
        // Replacing 20 by 30 would repeat an id, so the same capture comes back untouched.
        assertSame(e, RepriseLocale.remplacer(e, 20, 30))
    }

    @Test
    fun leTempsEtLeDetailSAffichent() {
        // 3 725 000 ms is 1 h 2 min 5 s; 65 400 ms drops its 400 ms and reads 1:05.
        assertEquals("1:02:05", RepriseLocale.temps(3_725_000))
        assertEquals("1:05", RepriseLocale.temps(65_400))
        // A blank title shows as Titre inconnu, followed by position over duration and the
        // one-based rank among the three ids.
        assertEquals("Titre inconnu · 0:00 / 3:00 · 1 sur 3", RepriseLocale.detail("", e, 180_000))
    }
}
