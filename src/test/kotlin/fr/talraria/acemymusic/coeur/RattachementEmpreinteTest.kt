/*
 * Checks when a file is tied to an awaited title on the strength of its audio fingerprint alone.
 */
package fr.talraria.acemymusic.coeur

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Job 23 : associer un titre attendu à un fichier par l'empreinte. */
class RattachementEmpreinteTest {
    private val a = Rattachement.Attente("Air", "Sexy Boy", 1)
    private val b = Rattachement.Attente("Beck", "Loser", 2)
    /**
     * The two results differ only in their third value: 300 must be enough for a sure match, while
     * 100 is not.
     */
    private val sure = ComparaisonChromaprint.Resultat(0.95, 0, 300, 10)
    private val faible = ComparaisonChromaprint.Resultat(0.95, 0, 100, 10)

    @Test
    fun seuleUneComparaisonSureEtUniqueRattache() {
        val d = RattachementEmpreinte.decider(listOf(a, b), mapOf(a to sure, b to faible), null)!!
        assertEquals(a, d.attente)
        assertEquals(Rattachement.Certitude.SURE, d.certitude)
        assertEquals(RattachementEmpreinte.RAISON_CHROMAPRINT, d.raison)
        // Two sure matches are ambiguous and tie nothing. A weak match alone gives null, even with
        // a tag naming the same artist.
        assertNull(RattachementEmpreinte.decider(listOf(a, b), mapOf(a to sure, b to sure), null))
        assertNull(RattachementEmpreinte.decider(listOf(a, b), mapOf(a to faible), Titre("Air", " ")))
    }
}
