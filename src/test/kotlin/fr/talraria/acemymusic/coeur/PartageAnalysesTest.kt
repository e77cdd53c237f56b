/*
 * Tests the exchange of sound measures with the PC. Fiches are written to and read from a JSON
 * body, and each JSON entry is checked field by field. A local entry is completed from a received
 * one, and several entries for a key are reconciled by majority.
 */
package fr.talraria.acemymusic.coeur

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 48 : partager les analyses de son avec le PC (validation, fusion, vote). */
class PartageAnalysesTest {
    /**
     * A valid key is "a:" followed by 64 lowercase hex digits; the shorter "a:123" below is
     * refused outright.
     */
    private val cle = "a:" + "0123456789abcdef".repeat(4)
    private val autre = "a:" + "f".repeat(64)

    @Test
    fun lesFichesFontLAllerRetourEnJson() {
        val f = PartageAnalyses.Fiche(cle, dureeMs = 200_000, lufs = -9.876, crete = 0.5, chromaprint = "AQAA_b-c==",
            mbid = "aaaaaaaa-1111-4222-8333-444455556666")
        val corps = PartageAnalyses.corpsEnvoi(listOf(f, PartageAnalyses.Fiche(cle), PartageAnalyses.Fiche("a:court", lufs = 1.0)))!!
        val lues = PartageAnalyses.lireFiches(corps)
        // Only f comes back, with lufs rounded to two decimals. Neither the fiche with no measure
        // nor the one keyed "a:court" is read back, and a body with nothing left to send is null.
        assertEquals(listOf(f.copy(lufs = -9.88)), lues)
        assertNull(PartageAnalyses.corpsEnvoi(listOf(PartageAnalyses.Fiche(cle))))
        assertTrue(PartageAnalyses.lireFiches("{").isEmpty())
    }

    @Test
    fun laValidationEcarteLesValeursHorsBornes() {
        val v = PartageAnalyses.valider(buildJsonObject {
            // Each of these is dropped on its own while the entry survives: a duration sent as
            // text, a loudness of -80, an acoustid that is not a UUID and a chromaprint holding a
            // space. crete at 1.0 is kept. An invalid key rejects the whole entry, and a
            // fractional duration is dropped too.
            put("cle", cle); put("duree_ms", "200000"); put("lufs", -80.0); put("crete", 1.0)
            put("acoustid", "PAS-UN-UUID"); put("chromaprint", "a b")
        })!!
        assertEquals(setOf("cle", "crete"), v.keys)
        assertNull(PartageAnalyses.valider(buildJsonObject { put("cle", "a:123") }))
        assertEquals(setOf("cle"), PartageAnalyses.valider(buildJsonObject { put("cle", cle); put("duree_ms", 1.5) })!!.keys)
    }

    @Test
    fun laFusionCompleteSansEcraserEtLeVoteSuitLaMajorite() {
        val local = buildJsonObject { put("cle", cle); put("lufs", -9.0) }
        val recu = buildJsonObject { put("cle", cle); put("lufs", -7.0); put("crete", 0.9) }
        // Local values win: lufs stays -9.0 and only the missing crete comes from the received
        // entry. An entry under another key changes nothing, and with no local entry the received
        // one is only validated.
        assertEquals(buildJsonObject { put("cle", cle); put("lufs", -9.0); put("crete", 0.9) },
            PartageAnalyses.fusionner(local, recu))
        assertEquals(local, PartageAnalyses.fusionner(local, buildJsonObject { put("cle", autre); put("crete", 0.9) }))
        assertEquals(PartageAnalyses.valider(recu), PartageAnalyses.fusionner(null, recu))
        fun e(c: String, lufs: Double) = buildJsonObject { put("cle", c); put("lufs", lufs) }
        // Only the three entries under cle count, so -9.0 wins two to one although -8.0 is more
        // common across the whole list. On a tie the value listed first wins, and an entry with no
        // key gives null.
        val vote = PartageAnalyses.vote(listOf(e(cle, -8.0), e(cle, -9.0), e(cle, -9.0), e(autre, -8.0), e(autre, -8.0)))!!
        assertEquals(JsonPrimitive(-9.0), vote["lufs"])
        assertEquals(JsonPrimitive(-8.0), PartageAnalyses.vote(listOf(e(cle, -8.0), e(cle, -9.0)))!!["lufs"])
        assertNull(PartageAnalyses.vote(listOf(JsonObject(emptyMap()))))
    }
}
