/*
 * Checks mood exclusions, which are immutable values: each call returns a new ExclusionsHumeur. A
 * title can be excluded from one mood, from every mood, or brought back. The one-time migration
 * merges an older global list.
 */
package fr.talraria.acemymusic.coeur.humeur

import fr.talraria.acemymusic.coeur.TitreEcarte
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 11 : « pas pour cette humeur » — exclusions par humeur et globales. */
class ExclusionsHumeurTest {
    @Test
    fun unTitreExcluDUneHumeurResteJouableAilleurs() {
        // Excluding a title from "calme" leaves it playable under another mood and with no mood.
        var e = Exclusions.exclure(ExclusionsHumeur(), "calme", "Air", "Sexy Boy", 1)
        assertTrue(Exclusions.estExclu(e, "calme", "Air", "Sexy Boy"))
        assertFalse(Exclusions.estExclu(e, "fete", "Air", "Sexy Boy"))
        assertFalse(Exclusions.estExclu(e, null, "Air", "Sexy Boy"))
        e = Exclusions.exclure(e, "calme", "Air", "Sexy Boy", 2)
        // Excluding the same title again replaces its entry with the new last argument, with no
        // duplicate.
        assertEquals(listOf(TitreEcarte("Air", "Sexy Boy", 2)), e.parHumeur["calme"])
        // A blank title is ignored, and the value comes back unchanged.
        assertEquals(e, Exclusions.exclure(e, "calme", "Air", " ", 3))
        val rendu = Exclusions.reintegrer(e, "calme", Exclusions.cle("Air", "Sexy Boy"))
        // Removing the mood's only title removes the mood itself.
        assertFalse("calme" in rendu.parHumeur)
        assertTrue(Exclusions.oublier(e, "calme").parHumeur.isEmpty())
    }

    @Test
    fun lesEcartsGlobauxValentPourToutesLesHumeursEtSeMigrentUneFois() {
        val a = TitreEcarte("Air", "Sexy Boy")
        val b = TitreEcarte("Beck", "Loser")
        // The duplicates in the older list, and a, which is already present, are added once at
        // most, so only b counts as new.
        val (e, n) = Exclusions.migrer(ExclusionsHumeur(toutes = listOf(a)), listOf(a, b, b))
        assertEquals(1, n)
        assertEquals(listOf(a, b), e.toutes)
        assertTrue(e.migre)
        // Once migre is set, a second migration changes nothing and reports 0.
        assertEquals(e to 0, Exclusions.migrer(e, listOf(TitreEcarte("C", "D"))))
        assertTrue(Exclusions.estExclu(e, "fete", "Beck", "Loser"))
        assertTrue(Exclusions.estExclu(e, null, "Beck", "Loser"))
        // reintegrerPartout removes b from the global list and leaves a.
        val sansB = Exclusions.reintegrerPartout(e, Exclusions.cle("Beck", "Loser"))
        assertEquals(setOf(Exclusions.cle("Air", "Sexy Boy")), Exclusions.clesToutes(sansB))
    }
}
