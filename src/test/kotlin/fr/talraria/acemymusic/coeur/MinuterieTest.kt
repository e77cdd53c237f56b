/*
 * Checks the stop timer's pure helpers: arming it from a start time and a number of minutes, the
 * remaining-time label, the end-of-playback fade factor and the label shown for each choice.
 */
package fr.talraria.acemymusic.coeur

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MinuterieTest {
    @Test
    fun uneMinuterieArmeeDecompteEtSAnnonce() {
        val e = Minuterie.dans(1_000L, 30)
        assertEquals(1_000L + 30 * 60_000L, e.finMs)
        assertEquals("Arrêt dans 30 min", Minuterie.libelle(e, 1_000L))
        // 60 001 ms left rounds up to 2 min, while exactly 60 000 ms already reads as under a
        // minute; past the end the remainder clamps to 0.
        assertEquals("Arrêt dans 2 min", Minuterie.libelle(e, e.finMs - 60_001L))
        assertEquals("Arrêt dans moins d'une minute", Minuterie.libelle(e, e.finMs - 60_000L))
        assertEquals(0L, Minuterie.restantMs(e, e.finMs + 5))
        assertNull(Minuterie.libelle(Minuterie.Etat.Aucune, 0))
    }

    @Test
    fun leFonduDeFinDescendLineairement() {
        assertEquals(1f, Minuterie.facteur(60_000L), 0f)
        // 7 500 ms giving 0.5 on a linear fade pins the default fade length at 15 000 ms; a
        // negative remainder clamps to 0, and a zero-length fade leaves the factor at 1.
        assertEquals(0.5f, Minuterie.facteur(7_500L), 1e-6f)
        assertEquals(0f, Minuterie.facteur(-5L), 0f)
        assertEquals(1f, Minuterie.facteur(0L, fonduMs = 0L), 0f)
    }

    @Test
    fun lesChoixRondsSAffichentEnHeures() {
        assertEquals("1 h", Minuterie.libelleChoix(60))
        assertEquals("90 min", Minuterie.libelleChoix(90))
    }
}
