/*
 * Tests how files are classed as track or long and how titles flagged as technical are kept per
 * station, capped, written and read back.
 */
package fr.talraria.acemymusic.coeur

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Classer les fichiers : morceau ou long, titres techniques (job 35). Les mots-clés reposent sur des motifs laissés vides : non testés. */
class ClassementFichiersTest {
    @Test
    fun leClassementManuelLEmporteEtLeSeuilEstBorne() {
        // A manual choice wins over a 7200 s podcast, and "manuel" is the only reason given.
        assertEquals(TypeFichier.Verdict(TypeFichier.MORCEAU, listOf("manuel")),
            TypeFichier.classer(dureeS = 7200.0, genre = "podcast", manuel = TypeFichier.MORCEAU))
        assertEquals(TypeFichier.LONG, TypeFichier.classer(dureeS = 10.0, manuel = TypeFichier.LONG).type)
        // A threshold of 10 is raised to the minimum, and no threshold gives the default.
        assertEquals(TypeFichier.SEUIL_MIN_S, TypeFichier.seuilValide(10))
        assertEquals(TypeFichier.SEUIL_S, TypeFichier.seuilValide(null))
        // With a threshold of 60 s, a 300 s file has "duree" among its reasons.
        assertTrue("duree" in TypeFichier.classer(dureeS = 300.0, seuilS = 60).raisons)
    }

    private val ecart = EcartTechnique("fip", "cle", "FIP", "Jingle", 1)

    @Test
    fun unTitreSignaleTechniqueLEstPourSaStationSeulement() {
        val ecarts = TitresTechniques.ajouter(emptyList(), ecart.copy(cle = Normalisation.cleTitre("FIP", "Jingle")))
        val cles = TitresTechniques.cles(ecarts)
        assertTrue(TitresTechniques.technique("fip", "", "FIP", "Jingle", cles))
        // The key only counts for its own station: another station or none does not match.
        assertFalse(TitresTechniques.technique("maradio", "", "FIP", "Jingle", cles))
        assertFalse(TitresTechniques.technique(null, "", "FIP", "Jingle", cles))
        assertEquals(emptyList<EcartTechnique>(), TitresTechniques.retirer(ecarts, "fip", ecarts[0].cle))
    }

    @Test
    fun laListeDesEcartsSeRelitBorneeEtFiltree() {
        var l = emptyList<EcartTechnique>()
        // After MAX_ECARTS + 2 additions, the list is cut back to MAX_ECARTS; adding c5 again
        // moves it to the end with its new le.
        repeat(TitresTechniques.MAX_ECARTS + 2) { l = TitresTechniques.ajouter(l, ecart.copy(cle = "c$it")) }
        l = TitresTechniques.ajouter(l, ecart.copy(cle = "c5", le = 9))
        assertEquals(TitresTechniques.MAX_ECARTS, l.size)
        assertEquals(ecart.copy(cle = "c5", le = 9), l.last())
        val texte = TitresTechniques.ecrire(listOf(ecart, ecart.copy(station = "maradio"), ecart.copy(cle = "")))
        // Reading back keeps only the first entry: the entry that shares its key with another
        // station and the one with an empty key do not return.
        assertEquals(listOf(ecart), TitresTechniques.lire(texte))
        assertEquals(emptyList<EcartTechnique>(), TitresTechniques.lire("pas du json"))
        // The artist is trimmed in the report body: " FIP " is sent as "FIP".
        assertEquals("""{"station":"fip","motif":"titre_technique","artiste":"FIP","titre":"Jingle"}""",
            TitresTechniques.corpsSignalement("fip", " FIP ", "Jingle"))
    }
}
