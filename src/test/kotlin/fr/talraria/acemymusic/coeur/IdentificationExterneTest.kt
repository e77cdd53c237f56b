/*
 * Tests which identify buttons appear from what is installed. Google gets at most one button,
 * using the music intent when present and the voice intent otherwise. Shazam's button targets its
 * listen intent when available and otherwise the installed package. It also tests when the
 * microphone warning is shown.
 */
package fr.talraria.acemymusic.coeur

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Identification par Google ou Shazam (job 25). */
class IdentificationExterneTest {
    @Test
    fun lesBoutonsSuiventCeQuiEstInstalle() {
        assertEquals(
            listOf(
                IdentificationExterne.Bouton(IdentificationExterne.Service.GOOGLE, IdentificationExterne.GOOGLE_MUSIQUE, null),
                IdentificationExterne.Bouton(IdentificationExterne.Service.SHAZAM, IdentificationExterne.SHAZAM_ECOUTE, null),
            ),
            IdentificationExterne.boutons(googleMusique = true, googleVocal = true, shazamEcoute = true, shazamInstalle = true),
        )
        assertEquals(
            listOf(
                IdentificationExterne.Bouton(IdentificationExterne.Service.GOOGLE, IdentificationExterne.GOOGLE_VOCAL, null),
                IdentificationExterne.Bouton(IdentificationExterne.Service.SHAZAM, null, IdentificationExterne.PAQUET_SHAZAM),
            ),
            IdentificationExterne.boutons(googleMusique = false, googleVocal = true, shazamEcoute = false, shazamInstalle = true),
        )
        // With nothing installed, no buttons are offered.
        assertEquals(emptyList<IdentificationExterne.Bouton>(), IdentificationExterne.boutons(false, false, false, false))
    }

    @Test
    fun laConsigneMicroRevientAvecUnCasque() {
        // The warning shows once, and again whenever a headset is in use even after it has been
        // seen.
        assertTrue(IdentificationExterne.avertir(dejaVu = false))
        assertFalse(IdentificationExterne.avertir(dejaVu = true))
        assertTrue(IdentificationExterne.avertir(dejaVu = true, casque = true))
    }
}
