/*
 * Checks the MP3 duration repair on files built from identical 417-byte frames, each marked by its
 * index. mesurer compares the duration the file announces with the one counted from its frames and
 * picks a case. reparer rewrites or inserts a Xing frame while the audio bytes stay untouched, and
 * it refuses a file whose end is cut. The last test covers the duration rules on plain numbers.
 */
package fr.talraria.acemymusic.coeur.duree

import fr.talraria.acemymusic.coeur.ErreurTags
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Réparation des durées (job 33) sur des MP3 construits ici : MPEG 1 couche III, 128 kb/s, 44,1 kHz. */
class Mp3TramesTest {
    /**
     * 144 × 128 000 / 44 100 = 417.96, so the frame is 417 bytes long without padding.
     */
    private val longueur = 417

    private fun trame(marque: Int): ByteArray = ByteArray(longueur).also {
        it[0] = 0xFF.toByte(); it[1] = 0xFB.toByte(); it[2] = 0x90.toByte(); it[3] = 0x40
        // Byte 100 carries the frame's index, so any reordering or change of the audio shows in
        // the byte comparisons.
        it[100] = marque.toByte()
    }

    private fun audio(n: Int) = (0 until n).fold(ByteArray(0)) { acc, i -> acc + trame(i) }

    /** Une trame d'en-tête Xing qui annonce [trames] trames. */
    private fun xing(trames: Int) = trame(0).also {
        "Xing".forEachIndexed { k, c -> it[36 + k] = c.code.toByte() }
        // Byte 43 is the low byte of the flags, and 1 marks the frame count that follows in bytes
        // 44 to 47, written big-endian.
        it[43] = 1
        for (k in 0 until 4) it[44 + k] = (trames ushr (24 - 8 * k)).toByte()
    }

    /**
     * 1 000 frames × 1 152 samples / 44 100 Hz gives 26 122 ms after integer division.
     */
    private val dureeMs = 1000L * 1152 * 1000 / 44100

    @Test
    fun unEnTeteXingFauxEstReecritSansToucherALAudio() {
        val avant = xing(500) + audio(1000)
        // The header announces 500 frames while 1 000 follow, and the announced duration is
        // computed the same way for 500.
        val mesure = Mp3Trames.mesurer(avant, annonceMs = 500L * 1152 * 1000 / 44100)
        assertEquals(dureeMs, mesure.reelleMs)
        assertEquals(CasDuree.ENTETE_FAUSSE, mesure.cas)
        assertEquals(ReparationDuree.XING.code, mesure.reparation)
        val apres = Mp3Trames.reparer(avant)
        assertEquals(avant.size, apres.size)
        // The file keeps its size, and every byte after the first frame is unchanged.
        assertArrayEquals(avant.copyOfRange(longueur, avant.size), apres.copyOfRange(longueur, apres.size))
        // Measured again after the repair, the file shows no case.
        assertNull(Mp3Trames.mesurer(apres, dureeMs).cas)
    }

    @Test
    fun sansEnTeteUneTrameXingEstInsereeDevantLAudio() {
        val avant = audio(1000)
        val apres = Mp3Trames.reparer(avant)
        val a = Mp3Trames.analyser(apres)!!
        assertEquals(Mp3Trames.TypeVbr.XING, a.vbr?.type)
        assertEquals(dureeMs, a.enteteMs)
        assertEquals(1000, a.trames)
        // The original audio sits unchanged at the end, after the inserted frame.
        assertArrayEquals(avant, apres.copyOfRange(apres.size - avant.size, apres.size))
    }

    @Test
    fun unEnTeteXingSansNombreDeTramesEstRemplace() {
        // Clearing the flag leaves a Xing tag with no frame count.
        val avant = xing(0).also { it[43] = 0 } + audio(1000)
        val apres = Mp3Trames.reparer(avant)
        assertEquals(dureeMs, Mp3Trames.analyser(apres)?.enteteMs)
        assertArrayEquals(audio(1000), apres.copyOfRange(apres.size - 1000 * longueur, apres.size))
    }

    @Test
    fun unFichierCoupeEstIncompletEtNeSeReparePas() {
        // Cutting 200 bytes leaves the last frame incomplete.
        val coupe = (xing(1000) + audio(1000)).let { it.copyOf(it.size - 200) }
        val mesure = Mp3Trames.mesurer(coupe, dureeMs)
        assertTrue(mesure.finCoupee)
        assertEquals(CasDuree.INCOMPLET, mesure.cas)
        assertNull(mesure.reparation)
        assertThrows(ErreurTags::class.java) { Mp3Trames.reparer(coupe) }
        // Five thousand zero bytes contain no frame, so there is no measured duration.
        assertNull(Mp3Trames.mesurer(ByteArray(5000), 1000).reelleMs)
    }

    @Test
    fun laFinEcouteeEstFaiteDeTramesEntieres() {
        val o = audio(1000)
        val fin = Mp3Trames.fin(o, ms = 1000)!!
        // One frame lasts 1 152 / 44 100 s, about 26.1 ms, so 1 000 ms holds 38 whole frames.
        assertEquals(38 * longueur, fin.size)
        assertEquals(Mp3Trames.entete(fin, 0)?.debitKbps, 128)
    }

    @Test
    fun lesReglesDeDuree() {
        assertEquals(CasDuree.A_VERIFIER, RegleDuree.classer(200_000, null, null, false))
        assertEquals(CasDuree.INCOMPLET, RegleDuree.classer(300_000, 200_000, 300_000, false))
        assertEquals(CasDuree.ENTETE_FAUSSE, RegleDuree.classer(100_000, 200_000, null, false))
        assertNull(RegleDuree.classer(300_000, 295_000, 301_000, false))
        // For 300 000 ms the tolerance is 6 000 ms, that is 2 %.
        assertEquals(6_000L, RegleDuree.tolerance(300_000))
        // The extension's case and leading dot do not matter, and ".M4B" belongs to the mp4
        // family.
        assertEquals("mp4", RegleDuree.familles(".M4B"))
        // For flac, only the last argument changes between the two calls. The mp3 call with the
        // same values raises no doubt.
        assertFalse(RegleDuree.doute("flac", 1_000_000, 100_000, 80))
        assertTrue(RegleDuree.doute("flac", 1_000_000, 100_000, 320))
        assertFalse(RegleDuree.doute("mp3", 1_000_000, 100_000, 320))
        assertEquals(CasDuree.ENTETE_FAUSSE, CasDuree.de("entete_fausse"))
    }
}
