/*
 * Exercises the helpers that hand a batch of titles to the paired PC and read back its per-track
 * states. aEnvoyer builds the batch and corps serializes it. lireEtats parses the PC's reply, and
 * etats maps it onto each title key by matching a lot's tracks to its titles by rang. The tests
 * also cover the state rule for a single track, which lots count as still queued, and when the
 * feature and its setting are offered.
 */
package fr.talraria.acemymusic.coeur

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 47 : obtenir des titres par le PC (corps de demande, états relayés). */
class ObtenirParPcTest {
    /**
     * beck has an empty artist: it is still sent, and it goes out as "?" in the request body.
     */
    private val air = ObtenirParPc.Titre("Air", "Sexy Boy")
    private val beck = ObtenirParPc.Titre("", "Loser")

    @Test
    fun unLotSEnvoieEtSesTitresPrennentLEtatDuPc() {
        // The duplicate air is sent once and the title whose name is blank is dropped; the second
        // argument is a set of keys to leave out.
        val titres = ObtenirParPc.aEnvoyer(listOf(air, air, beck, ObtenirParPc.Titre("X", " ")), emptySet())
        assertEquals(listOf(air, beck), titres)
        val corps = Json.parseToJsonElement(ObtenirParPc.corps(ObtenirParPc.Lot("r1", " ", titres))).jsonObject
        assertEquals("À obtenir", corps["libelle"]!!.jsonPrimitive.content)
        assertEquals("?", corps["titres"]!!.jsonArray[1].jsonObject["interprete"]!!.jsonPrimitive.content)
        // The demand with no id is ignored, and of its three tracks only the two that carry a rang
        // are kept.
        val rep = ObtenirParPc.lireEtats("""{"ytdll":{"installe":true},"demandes":[{"id":"d1","pistes":[
            {"rang":1,"interprete":"Air","titre":"Sexy Boy","etat":"telechargee","verdict":"reconnue","score":0.92,
             "fichier":{"id":"f1","nom":"a.mp3","taille":12}},
            {"rang":2,"etat":"en_cours","rejets":["x","y"]},{"etat":"echec"}]},{"pas":"d'id"}]}""")!!
        assertTrue(rep.ytdll)
        val d = rep.demandes.single()
        assertEquals(2, d.pistes.size)
        assertEquals(ObtenirParPc.Fichier("f1", "a.mp3", 12), d.pistes[0].fichier)
        val lot = ObtenirParPc.Lot("r1", "x", titres, demande = "d1")
        // The second track has no artist or title, so matching goes by rang: rang 1 is air and
        // rang 2 is beck. A finished download with a reconnue verdict gives RECONNU, and a track
        // still running with set-aside versions gives AUTRE_VERSION.
        val etats = ObtenirParPc.etats(listOf(lot), rep.demandes)
        assertEquals(ObtenirParPc.Etat.RECONNU, etats[air.cle])
        assertEquals(ObtenirParPc.Etat.AUTRE_VERSION, etats[beck.cle])
        // A score of 0.92 shows as a whole percent, and two rejets show as a count of versions.
        assertEquals("score 92 %", ObtenirParPc.detail(d.pistes[0]))
        assertEquals("2 versions mises de côté", ObtenirParPc.detail(d.pistes[1]))
        assertEquals(setOf(air.cle, beck.cle), ObtenirParPc.dejaConfies(listOf(lot)))
        // Keys already entrusted to a lot are not sent again.
        assertTrue(ObtenirParPc.aEnvoyer(listOf(air), ObtenirParPc.dejaConfies(listOf(lot))).isEmpty())
    }

    @Test
    fun lEtatDUnePisteSuitLOrdreDesRegles() {
        // p fills every other Piste field with fixed values, so the cases differ only in state,
        // verdict, rejet count and the ramene flag.
        fun p(etat: String, verdict: String? = null, rejets: Int = 0, ramene: Boolean = false) =
            ObtenirParPc.Piste(1, "A", "T", etat, null, verdict, null, rejets, ramene, null)
        // The rules apply in a fixed order: ramene wins over a failure, and a finished download
        // wins over rejected versions. A state the rules do not know falls back to EN_ATTENTE.
        assertEquals(ObtenirParPc.Etat.RAMENE, ObtenirParPc.etat(p("echec", ramene = true)))
        assertEquals(ObtenirParPc.Etat.TELECHARGE, ObtenirParPc.etat(p("telechargee", rejets = 2)))
        assertEquals(ObtenirParPc.Etat.EN_COURS, ObtenirParPc.etat(p("en_cours")))
        assertTrue(ObtenirParPc.etat(p("ignoree")).relancable)
        assertEquals(ObtenirParPc.Etat.A_CONFIRMER, ObtenirParPc.etat(p("a_confirmer")))
        assertEquals(ObtenirParPc.Etat.EN_ATTENTE, ObtenirParPc.etat(p("?")))
        // Lot en file, puis lot envoyé sans demande connue : « en attente » n'écrase rien.
        val enFile = ObtenirParPc.Lot("a", "x", listOf(air))
        val envoye = ObtenirParPc.Lot("b", "x", listOf(air, beck), demande = "inconnue")
        assertEquals(mapOf(air.cle to ObtenirParPc.Etat.FILE, beck.cle to ObtenirParPc.Etat.EN_ATTENTE),
            ObtenirParPc.etats(listOf(enFile, envoye), emptyList()))
        // Only a lot with no demande counts as queued.
        assertEquals(listOf(enFile), ObtenirParPc.lotsEnFile(listOf(enFile, envoye)))
    }

    @Test
    fun laFonctionNApparaitQuAvecUnPcAppaireEtYtdll() {
        // false in the second position alone is enough to hide the feature.
        assertFalse(ObtenirParPc.visible(true, false, true))
        assertTrue(ObtenirParPc.visible(true, true, true))
        assertFalse(ObtenirParPc.reglageProposable(false, true))
        assertTrue(ObtenirParPc.ytdllDansMoi("""{"pc":"x","ytdll":true}"""))
        assertNull(ObtenirParPc.lireEtats("pas du json"))
        // A loopback host gets a single attempt over the cable transport, while a LAN address gets
        // at least two, the second aimed at that host.
        assertEquals(listOf(ObtenirParPc.Transport.CABLE), ObtenirParPc.tentatives("127.0.0.1", 8798).map { it.transport })
        assertEquals("192.168.1.5", ObtenirParPc.tentatives("192.168.1.5", 8798)[1].hote)
    }
}
