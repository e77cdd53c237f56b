/*
 * Checks that Xspf.decoder gives back an equal list from Xspf.encoder's output, with XML-special
 * characters in a title and the label and a title without duration or mbid, and that Xspf.verifier
 * rejects a list with no titles.
 */
package fr.talraria.contrat.mymusic1

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class XspfTest {
    private val liste = ListeDemandee(
        contexte = Contexte.depuisCode("playlist_radio")!!,
        titres = listOf(
            TitreDemande("Nina Simone", "Feeling Good & co", dureeMs = 177_000, mbid = "0b4d5ddc-1d1c-4c1c-9d3c-5f2c1f8f9a10"),
            TitreDemande("Air", "La femme d'argent"),
        ),
        station = "fip",
        libelle = "Playlist <FIP>",
    )

    @Test
    fun uneListeFaitLAllerRetourEnXspf() {
        assertEquals(liste, Xspf.decoder(Xspf.encoder(liste)))
    }

    @Test
    fun uneListeSansTitreEstRefusee() {
        assertThrows(ContratInvalide::class.java) { Xspf.verifier(liste.copy(titres = emptyList())) }
    }
}
