/*
 * Checks the on-device Chromaprint fingerprint on a generated melody. The batch result has the
 * expected length and encoding and decodes back to itself. The same tune at 44.1 kHz stereo
 * matches its 11.025 kHz mono version. Feeding the streaming calculator in blocks gives the same
 * result as one batch call, capped at dureeMaxS.
 */
package fr.talraria.acemymusic.coeur.chromaprint

import fr.talraria.acemymusic.coeur.ComparaisonChromaprint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random

/** Empreinte Chromaprint calculée sur le téléphone (job 24), sur une mélodie générée. */
class CalculChromaprintTest {
    private val notes = doubleArrayOf(261.6, 329.6, 392.0, 440.0, 349.2, 293.7, 493.9, 523.3)

    /** [secondes] de mélodie (une note toutes les 0,5 s), entrelacée sur [canaux]. */
    private fun melodie(frequence: Int, canaux: Int, secondes: Int, graine: Int = 0): ShortArray {
        val n = frequence * secondes
        val pcm = ShortArray(n * canaux)
        for (i in 0 until n) {
            // The index moves on every frequence / 2 samples (0.5 s), in steps of 3 over 8
            // pitches. Neighbouring notes therefore differ, all eight appear every 4 s, and graine
            // shifts the starting note.
            val note = notes[((i / (frequence / 2)) * 3 + graine) % notes.size]
            // Adds the pitch and 1.5 times the pitch at a lower level. The peak of 9 000 + 4 000 =
            // 13 000 fits in a Short.
            val v = (9000 * sin(2 * PI * note * i / frequence) + 4000 * sin(2 * PI * note * 1.5 * i / frequence)).toInt().toShort()
            // Writes the same value on every channel, interleaved.
            for (c in 0 until canaux) pcm[i * canaux + c] = v
        }
        return pcm
    }

    @Test
    fun uneMelodieDonneUneEmpreinteStableAuFormatAcoustid() {
        val e = CalculChromaprint.calculer(melodie(11025, 1, 10), 11025, 1)
        // 10 s at 11 025 Hz gives 110 250 samples.
        assertEquals(110_250, e.echantillons)
        // (110 250 − 4 096) / 1 365 is 77 in integer division, and 77 + 1 − 4 − 15 leaves 59
        // values.
        assertEquals((110_250 - 4096) / 1365 + 1 - 4 - 15, e.brute.size)
        assertTrue(e.compressee, e.compressee.startsWith("AQAA"))
        // The compressed string decodes back to an equal fingerprint, and a second run on the same
        // PCM gives the same result.
        assertEquals(e, EmpreinteChromaprint.depuis(e.compressee))
        assertEquals(e, CalculChromaprint.calculer(melodie(11025, 1, 10), 11025, 1))
    }

    @Test
    fun leMemeSonEnStereo44kRessembleAuMono11k() {
        val mono = CalculChromaprint.calculer(melodie(11025, 1, 12), 11025, 1)
        val stereo = CalculChromaprint.calculer(melodie(44100, 2, 12), 44100, 2)
        assertTrue(ComparaisonChromaprint.comparer(mono.brute, stereo.brute)!!.similarite >= ComparaisonChromaprint.SEUIL_SUR)
        val autre = CalculChromaprint.calculer(ShortArray(11025 * 12) { Random(4).nextInt(-8000, 8000).toShort() }, 11025, 1)
        assertFalse(ComparaisonChromaprint.memeEnregistrement(mono.brute, autre.brute))
    }

    @Test
    fun leFluxParBlocsEgaleLeCalculEnUneFoisEtSArreteALaDureeMax() {
        val pcm = melodie(44100, 2, 8)
        val calcul = CalculChromaprint(44100, 2, dureeMaxS = 5)
        var debut = 0
        while (debut < pcm.size && calcul.besoinDeDonnees) {
            // Each block holds at most 1 000 frames. A frame is two shorts, so debut moves on by
            // twice the frame count.
            val trames = minOf(1000, (pcm.size - debut) / 2)
            calcul.alimenter(pcm, debut, trames)
            debut += trames * 2
        }
        val e = calcul.terminer()
        // 5 s counted at 11 025 Hz gives 55 125 samples, even though 8 s were fed.
        assertEquals(5 * 11025, e.echantillons)
        assertEquals(CalculChromaprint.calculer(pcm, 44100, 2, dureeMaxS = 5), e)
    }
}
