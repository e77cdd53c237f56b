/*
 * Tests how AcoustId reads a JSON reply into typed results, how the HTTP status is handled before
 * the body, and how the request body and the cache key are built.
 */
package fr.talraria.acemymusic.coeur

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Lecture des réponses AcoustID (job 24). */
class AcoustIdTest {
    private val r1 = "11111111-1111-1111-1111-111111111111"
    private val r2 = "22222222-2222-2222-2222-222222222222"

    /**
     * The reply mixes valid recordings with an invalid id, a blank title and a repeated id, so
     * that the test can check what is kept.
     */
    private val reponse = """
        {"status":"ok","results":[
          {"id":"a-1","score":0.95,"recordings":[
            {"id":"$r1","title":"Jóga","duration":305.5,"sources":30,
             "artists":[{"id":"33333333-3333-3333-3333-333333333333","name":"Björk","joinphrase":" feat. "},{"name":"Ensemble"}],
             "releasegroups":[{"type":"Album","secondarytypes":["Compilation"],"title":"Greatest Hits","releases":[{"date":{"year":2002}}]},
                              {"type":"Album","title":"Homogenic","releases":[{"date":{"year":1997}}]}]},
            {"id":"$r2","title":"Jóga (live)","sources":10},
            {"id":"PAS-UN-MBID","title":"x"},
            {"id":"$r2","title":"  "}
          ]},
          {"id":"a-2","recordings":[{"id":"$r1","title":"sans score"}]}
        ]}
    """.trimIndent()

    @Test
    fun uneReponseDonneDesPropositionsClasseesParPart() {
        val t = AcoustId.analyser(reponse) as ResultatAcoustid.Trouve
        // Only the two valid ids remain, each once: the invalid id, the blank title and the repeat
        // of r1 from the second result are dropped.
        assertEquals(listOf(r1, r2), t.propositions.map { it.mbid })
        val p = t.propositions.first()
        assertEquals("Björk feat. Ensemble", p.artisteAffiche)
        assertEquals(listOf("Björk", "Ensemble"), p.artistes)
        // Homogenic and 1997 come from the plain album group, not from the compilation listed
        // first.
        assertEquals("Homogenic", p.album)
        assertEquals(1997, p.annee)
        // A duration of 305.5 s becomes 306.
        assertEquals(306, p.duree)
        // r1 has 30 of the 40 sources counted for both proposals: 30 / 40 = 0.75.
        assertEquals(0.75, p.part, 1e-9)
        assertEquals(95, p.score100)
        // For filing, the artists are joined with " & " instead of the joinphrase.
        assertEquals("Björk & Ensemble", AcoustId.pourRangement(t)?.artiste)
        assertEquals("AcoustID : 2 (empreinte, 95 %)", AcoustId.etatCourt(t))
    }

    @Test
    fun lesErreursDuServiceSontTypees() {
        assertTrue(AcoustId.analyser("""{"status":"error","error":{"code":4,"message":"invalid API key"}}""") is ResultatAcoustid.CleRefusee)
        // Error code 14 becomes a wait of 60 s, since the reply gives no delay of its own.
        assertEquals(ResultatAcoustid.TropDeRequetes(60), AcoustId.analyser("""{"status":"error","error":{"code":14}}"""))
        assertEquals(ResultatAcoustid.Erreur("AcoustID : bad"), AcoustId.analyser("""{"status":"error","error":{"code":2,"message":"bad"}}"""))
        assertEquals(ResultatAcoustid.Erreur("AcoustID : réponse illisible."), AcoustId.analyser("<html>"))
        assertEquals(ResultatAcoustid.Trouve(emptyList()), AcoustId.analyser("""{"status":"ok"}"""))
        assertEquals("AcoustID : empreinte inconnue", AcoustId.etatCourt(ResultatAcoustid.Trouve(emptyList())))
    }

    @Test
    fun leCodeHttpDecideAvantLeCorps() {
        // A 503 with a delay of 7 keeps that delay, and a 429 without one falls back to 60 s.
        assertEquals(ResultatAcoustid.TropDeRequetes(7), AcoustId.interpreter(ReponseHttp(503, "", 7)))
        assertEquals(ResultatAcoustid.TropDeRequetes(60), AcoustId.interpreter(ReponseHttp(429, "")))
        // A 400 still has its body read, so error code 6 yields CleRefusee.
        assertTrue(AcoustId.interpreter(ReponseHttp(400, """{"status":"error","error":{"code":6}}""")) is ResultatAcoustid.CleRefusee)
        assertEquals(ResultatAcoustid.Erreur("AcoustID : HTTP 500"), AcoustId.interpreter(ReponseHttp(500, "oops")))
        // A 5xx status other than 503 gives an HTTP error even when the body is a valid "ok"
        // reply.
        assertEquals(ResultatAcoustid.Erreur("AcoustID : HTTP 502"), AcoustId.interpreter(ReponseHttp(502, """{"status":"ok","results":[]}""")))
    }

    @Test
    fun laRequeteNettoieLaCleCollee() {
        // The no-break space, zero-width space, newline and spaces are removed, so the pasted key
        // becomes "abc".
        assertEquals(
            "client=abc&duration=215&fingerprint=AQAA&meta=recordings+releasegroups+releases+sources+compress&format=json",
            AcoustId.corps(" a\u00A0b\u200Bc\n", 215, "AQAA"),
        )
        // The cache key has a fixed length of 68 characters.
        assertEquals(4 + 64, AcoustId.cleCache(215, "AQAA").length)
        assertNull(AcoustId.pourRangement(ResultatAcoustid.Erreur("x")))
    }
}
