package fr.talraria.acemymusic.coeur

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** ListenBrainz (job 54) : politique d'écoute, file, lots et réponses. */
class ListenBrainzTest {
    private fun ecoute(i: Int) = ListenBrainz.Ecoute("Air", "Titre $i", le = 1_000L + i)

    @Test
    fun uneEcouteCompteApresLaMoitieDuMorceauPlafonneeA4Min() {
        assertFalse(ListenBrainz.compte(29.0, 60_000, entier = true))
        assertTrue(ListenBrainz.compte(30.0, 600_000, entier = true))
        assertFalse(ListenBrainz.compte(89.0, 180_000, entier = false))
        assertTrue(ListenBrainz.compte(90.0, 180_000, entier = false))
        assertFalse(ListenBrainz.compte(239.0, 0, entier = false))
        assertTrue(ListenBrainz.compte(240.0, 3_600_000, entier = false))
    }

    @Test
    fun laFileDedoublonneBorneEtEnvoieParLots() {
        var f = ListenBrainz.FileEcoutes()
        repeat(ListenBrainz.FILE_MAX + 3) { f = f.ajouter(ecoute(it)) }
        assertEquals(ListenBrainz.FILE_MAX, f.taille)
        assertEquals(ecoute(3), f.ecoutes.first())
        assertSame(f, f.ajouter(ecoute(10)))
        assertSame(f, f.ajouter(ecoute(99_999).copy(titre = " ")))
        val lot = f.lot()
        assertEquals(ListenBrainz.LOT, lot.size)
        val apres = f.ajouter(ecoute(99_998)).apresEnvoi(lot, maintenant = 50_000)
        assertEquals(ListenBrainz.FILE_MAX + 1 - ListenBrainz.LOT, apres.taille)
        assertFalse(apres.aEnvoyer(50_000 + ListenBrainz.INTERVALLE_S - 1))
        assertTrue(apres.aEnvoyer(50_000 + ListenBrainz.INTERVALLE_S))
        assertEquals(apres, ListenBrainz.FileEcoutes.charger(apres.serialiser()))
        assertEquals(ListenBrainz.FileEcoutes(), ListenBrainz.FileEcoutes.charger("{cassé"))
    }

    @Test
    fun leCorpsEtLesReponses() {
        val corps = Json.parseToJsonElement(
            ListenBrainz.corps(listOf(ListenBrainz.Ecoute("", "Jóga", "Homogenic", 305_000, 1_700_000_000)), "1.0"),
        ).jsonObject
        assertEquals("import", corps["listen_type"]!!.jsonPrimitive.content)
        val e = corps["payload"]!!.jsonArray.single().jsonObject
        assertEquals(1_700_000_000L, e["listened_at"]!!.jsonPrimitive.long)
        val meta = e["track_metadata"]!!.jsonObject
        assertEquals("Inconnu", meta["artist_name"]!!.jsonPrimitive.content)
        assertEquals("Homogenic", meta["release_name"]!!.jsonPrimitive.content)
        assertEquals(305_000L, meta["additional_info"]!!.jsonObject["duration_ms"]!!.jsonPrimitive.long)
        assertEquals(ListenBrainz.Issue.ENVOYE, ListenBrainz.issue(200))
        assertEquals(ListenBrainz.Issue.REJETE, ListenBrainz.issue(400))
        assertEquals(ListenBrainz.Issue.PLUS_TARD, ListenBrainz.issue(401))
        assertTrue(ListenBrainz.jetonValide(" 0b4d5ddc-1d1c-4c1c-9d3c-5f2c1f8f9a10 "))
        assertFalse(ListenBrainz.jetonValide("abc"))
    }
}
