/*
 * Tests the crossfade planner and its helpers. PlanEnchainement.plan takes the settings, the
 * outgoing track's length in ms and optional analyses of the outgoing and incoming tracks. It
 * returns the fade start, the fade length, the incoming start point, the incoming playback rate
 * and a phase-lock flag. The Enchainement helpers cover tempo ratios including half and double
 * tempo, choosing the next track, short speed corrections, equal-power gains, tempo detection and
 * silence measurement. Sonie and GainLecture cover loudness read from tags and the limiter check.
 */
package fr.talraria.acemymusic.coeur

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class EnchainementTest {
    /**
     * Builds an AnalyseMorceau holding only the given fields; the two leading zeros and debut
     * default to 0.
     */
    private fun analyse(
        fin: Double? = null, bpm: Double? = null, premierTemps: Double? = null, debutOutro: Double? = null,
        energieFin: Double? = null, energieDebut: Double? = null, debut: Double = 0.0,
    ) = AnalyseMorceau(0, 0, debut = debut, fin = fin, bpm = bpm, premierTemps = premierTemps,
        debutOutro = debutOutro, energieFin = energieFin, energieDebut = energieDebut)

    @Test
    fun unFonduSimpleFinitAvecLeMorceauEtNeDepassePasSonTiers() {
        val r = ReglagesEnchainement(style = StyleEnchainement.SIMPLE, fonduS = 6.0)
        // A 6 s fade on a 180 s track starts at 174 s. On a 9 s track the fade is capped at a
        // third (3 s) and starts at 6 s, so it still ends with the track.
        val p = PlanEnchainement.plan(r, 180_000, null, null)
        assertEquals(174_000L, p.debutFonduMs)
        assertEquals(6_000L, p.dureeMs)
        val court = PlanEnchainement.plan(r, 9_000, null, null)
        assertEquals(3_000L, court.dureeMs)
        assertEquals(6_000L, court.debutFonduMs)
    }

    @Test
    fun enRadioLeFonduSAllongeEntreMorceauxCalmesEtPartDeLOutro() {
        val r = ReglagesEnchainement(style = StyleEnchainement.RADIO, fonduS = 8.0)
        // When both ends sit at -3, the 8 s fade grows by a factor of 1.3 to 10.4 s and ends at
        // the analysed end: 170,000 - 10,400 = 159,600.
        val calme = PlanEnchainement.plan(r, 200_000, analyse(fin = 170.0, energieFin = -3.0), analyse(energieDebut = -3.0))
        assertEquals(10_400L, calme.dureeMs)
        assertEquals(159_600L, calme.debutFonduMs)
        // With an outro from 165 s and an end at 180 s, the fade starts at the outro and lasts the
        // whole 15 s, longer than the 8 s setting.
        val outro = PlanEnchainement.plan(r, 200_000, analyse(fin = 180.0, debutOutro = 165.0), null)
        assertEquals(165_000L, outro.debutFonduMs)
        assertEquals(15_000L, outro.dureeMs)
    }

    @Test
    fun enDjLeFonduSeCaleEnMesuresEtLEntrantSurSonTemps() {
        val r = ReglagesEnchainement(style = StyleEnchainement.DJ, fonduS = 7.0)
        // At 120 BPM a beat is 0.5 s, and the 7 s setting becomes 8 s (16 beats) ending at 180 s,
        // so it starts at 172 s. The incoming track beats every 60/122 ≈ 0.4918 s from 0.3 s; the
        // first beat at or after its 1.0 s start is 0.3 + 2 × 0.4918 ≈ 1.2836 s, hence 1,283 ms.
        // The incoming rate is 120/122 ≈ 0.9836.
        val p = PlanEnchainement.plan(r, 200_000,
            analyse(fin = 180.0, bpm = 120.0, premierTemps = 0.0),
            analyse(bpm = 122.0, premierTemps = 0.3, debut = 1.0))
        assertEquals(8_000L, p.dureeMs)
        assertEquals(172_000L, p.debutFonduMs)
        assertEquals(1_283L, p.departEntrantMs)
        assertTrue(p.calerPhase)
        assertEquals(0.9836, p.vitesseEntrant, 1e-9)
    }

    @Test
    fun leTempoChoisitLeCandidatLePlusProcheDemiTempsCompris() {
        // Doubled to 124, 62 BPM is nearest 120. choisirSuivant skips null and returns index 2,
        // since 61 doubled is 122, 2 away from 120, while 125 is 5 away. At 111 BPM, an 8% gap,
        // and whenever actif is false, the rate stays 1.0.
        assertEquals(120.0 / 124.0, Enchainement.rapportTempo(120.0, 62.0)!!, 1e-9)
        assertNull(Enchainement.rapportTempo(120.0, null))
        assertEquals(2, Enchainement.choisirSuivant(120.0, listOf(90.0, null, 61.0, 125.0)))
        assertEquals(1.0, Enchainement.vitesseEntrante(120.0, 111.0), 0.0)
        assertEquals(1.0, Enchainement.vitesseEntrante(120.0, 122.0, actif = false), 0.0)
    }

    @Test
    fun unEcartSeRattrapeParUneCourteCorrectionDeVitesse() {
        // A 20 ms gap is corrected at rate 0.96 for 500 ms, because 4% of 500 ms is 20 ms. Gaps of
        // 3 ms and 300 ms get no correction. rattrapageVise(15) uses the same rate for 15/0.04 =
        // 375 ms.
        assertEquals(0.96 to 500L, Enchainement.rattrapage(20))
        assertNull(Enchainement.rattrapage(3))
        assertNull(Enchainement.rattrapage(300))
        assertEquals(0.96 to 375L, Enchainement.rattrapageVise(15))
        // Of the two middle values 20 and 30, the median is the lower one. An empty list gives
        // RETARD_APPOINT_INITIAL_MS.
        assertEquals(20L, Enchainement.retardMedian(listOf(40, 10, 30, 20)))
        assertEquals(Enchainement.RETARD_APPOINT_INITIAL_MS, Enchainement.retardMedian(emptyList()))
    }

    @Test
    fun lesGainsDuFonduGardentLaPuissance() {
        // At mid-fade the squares of the two gains add up to 1 (equal power). Past the end, at
        // 2.0, a descending gain is 0.
        val (c, r) = Enchainement.gains(0.5)
        assertEquals(1.0, c * c + r * r, 1e-9)
        assertEquals(0.0, Enchainement.gainCourt(2.0, descente = true), 1e-9)
    }

    @Test
    fun leTempoDUnTrainDeClicsEstMesure() {
        val fs = Enchainement.FS
        // Twenty seconds of silence with a 300-sample click every half second make 120 BPM, and
        // bpm must find it within 2. Pure silence, or a buffer of only 100 samples, gives null.
        val pcm = ShortArray(fs * 20)
        var t = 0.0
        while (t < pcm.size) {
            for (j in 0 until 300) if (t.toInt() + j < pcm.size) pcm[t.toInt() + j] = 20_000
            t += fs * 0.5
        }
        assertEquals(120.0, Enchainement.bpm(pcm)!!, 2.0)
        assertNull(Enchainement.bpm(ShortArray(fs * 20)))
        assertNull(Enchainement.bpm(ShortArray(100)))
    }

    @Test
    fun lesBlancsDeDebutEtDeFinSontMesures() {
        val fs = 1000
        // At 1000 Hz, sound runs from sample 500 to sample 2799, so 0.5 s of silence leads. The
        // 200 trailing samples still measure 0.0 at the end, and input that is silent throughout
        // gives null.
        val pcm = ShortArray(3000) { if (it in 500 until 2800) 10_000 else 0 }
        assertEquals(0.5, Enchainement.silenceDebut(pcm, fs)!!, 1e-9)
        assertEquals(0.0, Enchainement.silenceFin(pcm, fs)!!, 1e-9)
        assertNull(Enchainement.silenceDebut(ShortArray(3000), fs))
    }

    @Test
    fun laSonieDesTagsDonneLeGainVersLaCible() {
        // The second tag is read as an integer, the first accepts a comma decimal and a dB suffix,
        // and unreadable values give null.
        assertEquals(-18.0, Sonie.sonieDepuisTags(null, "-1280")!!, 1e-9)
        assertEquals(-10.9, Sonie.sonieDepuisTags("-7,10 dB", null)!!, 1e-9)
        assertNull(Sonie.sonieDepuisTags("n/a", "99999"))
        assertEquals(9.0, Sonie.gainDb(-30.0), 0.0)
        assertEquals(-9.0, Sonie.gainDb(-5.0), 0.0)
        assertEquals(0.0, Sonie.gainDb(null), 0.0)
        assertEquals(-1.0, Sonie.rampe(0.0, -3.0, 2.0), 1e-9)
        // The limiter is on at peak 0.9 with 0 dB of gain, off at 0.5 with +3 dB, and off for a
        // NaN peak.
        assertTrue(GainLecture.limiteurActif(0.9, 0.0))
        assertFalse(GainLecture.limiteurActif(0.5, 3.0))
        assertFalse(GainLecture.limiteurActif(Double.NaN, 3.0))
    }

    @Test
    fun lePhaseEcartEstRameneAUneDemiPeriode() {
        // At 120 BPM a beat lasts 500 ms, and the phase gap returned here is -100 ms, inside half
        // a beat. choisir returns the first index of the smallest value.
        assertEquals(-100L, PlanEnchainement.ecartPhaseMs(450, 120.0, 0.0, 1.0, 50, 120.0, 0.0))
        assertEquals(1, PlanEnchainement.choisir(listOf(2.0, 1.0, 1.0)))
    }
}
