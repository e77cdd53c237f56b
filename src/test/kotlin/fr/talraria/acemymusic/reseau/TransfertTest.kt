/*
 * Tests ClientTransfert against a MockWebServer that serves HTTPS with the key and self-signed
 * certificate of a PKCS12 store. demarrerLePc loads the store, computes the certificate's
 * fingerprint with TransfertLocal.empreinte, and starts the server only after useHttps has been
 * set. Each client gets host, port, the fingerprint as its pin, and an optional key. Each test
 * queues answers, calls the client, then reads the recorded requests in order. The tests cover
 * pairing, a wrong pin, resumed downloads checked by SHA-256, upload in chunks, images, requests
 * refused by quota, and servers that lack newer routes.
 */
package fr.talraria.acemymusic.reseau

import fr.talraria.acemymusic.coeur.TransfertLocal
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.Base64
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** Liaison avec le PC (jobs 44 à 48) : ClientTransfert contre un pair local en HTTPS à certificat épinglé. */
class TransfertTest {
    /**
     * Gives each test a fresh directory that is deleted afterwards.
     */
    @get:Rule val dossier = TemporaryFolder()
    private val pc = MockWebServer()
    /**
     * Set in demarrerLePc, before any test body runs.
     */
    private lateinit var empreinte: String

    @Before
    fun demarrerLePc() {
        // The Base64 text is decoded into a PKCS12 store opened with MDP.
        val magasin = KeyStore.getInstance("PKCS12").apply { load(Base64.getDecoder().decode(CERTIFICAT_PC).inputStream(), MDP) }
        // The pin is taken from the DER bytes of the certificate under the alias "pc".
        empreinte = TransfertLocal.empreinte(magasin.getCertificate("pc").encoded)
        // The key manager gives the server the store's private key, opened with the same password.
        val cles = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(magasin, MDP) }
        // Null trust managers and random source make SSLContext use its defaults; false means no
        // tunnel proxy.
        pc.useHttps(SSLContext.getInstance("TLS").apply { init(cles.keyManagers, null, null) }.socketFactory, false)
        // Must follow useHttps, which only applies to a server that has not yet started.
        pc.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    @After
    fun arreterLePc() = pc.shutdown()

    /**
     * By default the client has no key and the right pin; tests override either.
     */
    private fun client(cle: String? = null, epingle: String = empreinte) = ClientTransfert("127.0.0.1", pc.port, epingle, cle)
    private fun json(code: Int = 200, corps: String) = MockResponse().setResponseCode(code).setBody(corps)
    private fun requete() = pc.takeRequest(5, TimeUnit.SECONDS)!!
    /**
     * Hash of a byte array, in the same form the client returns and compares with X-Sha256.
     */
    private fun sha(o: ByteArray) = ClientTransfert.sha256(o.inputStream())

    @Test
    fun lAppairageEchangeLeJetonContreUneCleDurable() {
        // 64 hex characters: "0123456789abcdef" repeated 4 times.
        val cle = "0123456789abcdef".repeat(4)
        pc.enqueue(json(corps = """{"appareil":"tel-1","cle":"$cle","pc":"Bureau"}"""))
        pc.enqueue(json(corps = """{"pc":"Bureau"}"""))
        val client = client()
        assertEquals(ClientTransfert.Appaire("tel-1", cle, "Bureau"), client.appairer("JETON", "Mon téléphone"))
        val appairer = requete()
        assertEquals("/v1/appairer", appairer.path)
        // The pairing request carries no Authorization, because the client has no key yet.
        assertNull(appairer.getHeader("Authorization"))
        assertEquals("""{"jeton":"JETON","nom":"Mon téléphone","plateforme":"android"}""", appairer.body.readUtf8())
        // La clé reçue porte les requêtes suivantes.
        assertEquals("Bureau", client.moi())
        // The same client now sends the key it received as a Bearer token, so pairing stores the
        // key in the instance.
        assertEquals("Bearer $cle", requete().getHeader("Authorization"))
        // Une clé mal formée n'est pas retenue.
        pc.enqueue(json(corps = """{"appareil":"tel-1","cle":"pas-hex","pc":"Bureau"}"""))
        // "pas-hex" is not the 64-hex form, so pairing fails with 502 "reponse_illisible".
        val refus = assertThrows(ErreurTransfert::class.java) { client().appairer("JETON", "x") }
        assertEquals(502 to "reponse_illisible", refus.code to refus.erreur)
    }

    @Test
    fun unCertificatQuiNEstPasLEpingleEstRefuse() {
        pc.enqueue(json(corps = """{"pc":"Bureau"}"""))
        // A 64-hex-character pin that does not match the certificate makes the TLS connection fail
        // before any HTTP status.
        val e = assertThrows(ErreurTransfert::class.java) { client("ab".repeat(16), epingle = "00".repeat(32)).moi() }
        // Code 0 marks a failure with no HTTP answer.
        assertEquals(0, e.code)
    }

    @Test
    fun leTelechargementReprendEtVerifieLEmpreinte() {
        val contenu = "0123456789".toByteArray()
        // The partial file already holds the first 4 of the 10 bytes.
        val part = File(dossier.root, "a/piece.part").apply { parentFile.mkdirs(); writeBytes(contenu.copyOf(4)) }
        // The 206 body is bytes 4 to 9 (offset 4, length 6), and X-Sha256 is the hash of all 10
        // bytes.
        pc.enqueue(MockResponse().setResponseCode(206).setBody(Buffer().write(contenu, 4, 6)).setHeader("X-Sha256", sha(contenu)))
        assertEquals(sha(contenu), client("c").telecharger("17", part, null))
        // The Range start comes from the partial file's length, 4.
        assertEquals("bytes=4-", requete().getHeader("Range"))
        assertEquals(contenu.toList(), part.readBytes().toList())
        // Le pair ne reprend pas (200) et l'empreinte diffère : la pièce est jetée.
        pc.enqueue(MockResponse().setBody(Buffer().write(contenu)).setHeader("X-Sha256", "0".repeat(64)))
        assertEquals(422, assertThrows(ErreurTransfert::class.java) { client("c").telecharger("17", part, null) }.code)
        assertFalse(part.exists())
        // 416 sur une pièce déjà complète : gardée telle quelle.
        part.writeBytes(contenu)
        // 416 on a file that is already complete: with the expected hash passed as the third
        // argument, the call returns it and leaves the file as it is.
        pc.enqueue(MockResponse().setResponseCode(416))
        assertEquals(sha(contenu), client("c").telecharger("17", part, sha(contenu)))
        assertEquals(contenu.toList(), part.readBytes().toList())
    }

    @Test
    fun lEnvoiParMorceauxReprendOuLePairEnEst() {
        val contenu = "0123456789".toByteArray()
        // With morceauMax = 4: the server has 0 bytes, so bytes 0-3 go; it answers 4, so bytes 4-7
        // go; the 409 says 6, so the client sends again from 6, bytes 6-9; the last answer gives
        // the final name.
        pc.enqueue(json(corps = """{"envoi":"1234567","recu":0}"""))
        pc.enqueue(json(corps = """{"recu":4}"""))
        pc.enqueue(json(409, """{"erreur":"decalage","recu":6}"""))
        pc.enqueue(json(corps = """{"statut":"termine","nom":"Air - Kelly.mp3"}"""))
        val nom = client("c").envoyer("Kelly.mp3", 10, sha(contenu), "air|kelly", { contenu.inputStream() }, morceauMax = 4)
        assertEquals("Air - Kelly.mp3", nom)
        assertEquals("/v1/envois", requete().path)
        // The three chunk requests follow the creation request, in the order they were sent.
        val morceaux = List(3) { requete() }.map { it.getHeader("Content-Range") to it.body.readUtf8() }
        assertEquals(listOf("bytes 0-3/10" to "0123", "bytes 4-7/10" to "4567", "bytes 6-9/10" to "6789"), morceaux)
        // Déjà présent sur le PC : rien n'est envoyé.
        pc.enqueue(json(corps = """{"statut":"deja_present"}"""))
        // When the PC already has the file, envoyer returns null and never calls the stream
        // supplier, whose error would otherwise throw.
        assertNull(client("c").envoyer("Kelly.mp3", 10, sha(contenu), "air|kelly", { error("pas lu") }))
    }

    @Test
    fun uneImageEnvoyeeRendLeStatutDuPc() {
        pc.enqueue(json(corps = """{"statut":"conflit"}"""))
        // envoyerImage returns the PC's statut as it is.
        assertEquals("conflit", client("c").envoyerImage(byteArrayOf(1, 2, 3), "cache", url = "https://exemple.org/p.jpg"))
        val corps = requete().body.readUtf8()
        // The bytes 1, 2, 3 are sent in Base64 as "AQID"; with no confirmation passed, the body
        // has no "confirmer" field.
        assertTrue("\"url\":\"https://exemple.org/p.jpg\"" in corps && "\"contenu\":\"AQID\"" in corps && "confirmer" !in corps)
    }

    @Test
    fun lesDemandesAuPcEtSesRefus() {
        pc.enqueue(json(corps = """{"demande":"42"}"""))
        assertEquals("42", client("c").obtenir("""{"titres":[]}"""))
        // A 429 carries the JSON erreur, and Retry-After 30 becomes retryApres 30L.
        pc.enqueue(json(429, """{"erreur":"quota"}""").setHeader("Retry-After", "30"))
        val e = assertThrows(ErreurTransfert::class.java) { client("c").obtenir("{}") }
        assertEquals(Triple(429, "quota", 30L), Triple(e.code, e.erreur, e.retryApres))
    }

    @Test
    fun unPcPlusAncienNeConnaitPasLesAnalysesNiLesValidations() {
        pc.enqueue(MockResponse().setResponseCode(404))
        // A 404 from analyses and a 405 from validations give null rather than an exception.
        assertNull(client("c").analyses(emptyList(), emptyList()))
        pc.enqueue(MockResponse().setResponseCode(405))
        assertNull(client("c").validations("{}"))
        pc.enqueue(json(500, """{"erreur":"panne"}"""))
        // Other statuses, such as 500, are still thrown.
        assertEquals(500, assertThrows(ErreurTransfert::class.java) { client("c").analyses(emptyList(), emptyList()) }.code)
    }

    private companion object {
        /**
         * Opens both the store and its private key.
         */
        val MDP = "secret".toCharArray()
        /** Magasin PKCS12 du PC : une clé EC et son certificat auto-signé (alias « pc »), fait avec keytool. */
        const val CERTIFICAT_PC = "MIID2AIBAzCCA4IGCSqGSIb3DQEHAaCCA3MEggNvMIIDazCCASIGCSqGSIb3DQEHAaCCARMEggEPMIIBCzCCAQcGCyqGSIb3DQEMCgECoIG9MIG6MGYGCSqGSIb3DQEFDTBZMDgGCSqGSIb3DQEFDDArBBRKV7vyOTJSdT6hfx2lRGEI9+EOGAICJxACASAwDAYIKoZIhvcNAgkFADAdBglghkgBZQMEASoEEHk+JOj5uFO7r9uz4/v4PJEEUFawCc9kox+ZyZNdkV+XWmKi47dtT37LaXsgc+6k/t2WZ6ukhhKv+lJBRizSjblFm4JbwG4igWIFa5UK3LExHhkIO52+qnDPs0jZoXuK703NMTgwEwYJKoZIhvcNAQkUMQYeBABwAGMwIQYJKoZIhvcNAQkVMRQEElRpbWUgMTc5NzQxMjMyMTY1MTCCAkEGCSqGSIb3DQEHBqCCAjIwggIuAgEAMIICJwYJKoZIhvcNAQcBMGYGCSqGSIb3DQEFDTBZMDgGCSqGSIb3DQEFDDArBBRS6qEIZNDFW2QivF6RDznF0pJvCQICJxACASAwDAYIKoZIhvcNAgkFADAdBglghkgBZQMEASoEEAn/MqAkWAM6FHQYJbHZOiSAggGw4A/1YnLtYbqxS2j+wz0pKNagZbYsdaJnt1Ne9aGnxPA4+xtYPYbQzs+KdnXbAMKdrJVn9Iw6hVaGAH3UwSEb4ASYpioaqAhnBSzLaI0gQAIGBxosYSYSSHlnjKbaOq08BaMrRpnG4PVGWG+jHxaVQ6QoCjxNv1t3IYK+pDpzK+HxLqOAAAbrFqx3KkG/jb5RveD/h8cRltR5jhjecnzJUhPuNStL6BmB6sz7+XTCNoy1Z88VqAWi+cZj9EWa8AfyVdh0kwlnzUqIaTH9C63Y8/+zsKjD7pdKzxfjucvXmrz1KGBk3VrCWOHWMk+lQpucv/RODLNtwkDcyHinR/DyL5peOvynbUYk8X0PP+fLD1SOoJkMM+qhlrmlzAqPeZWEVUwL4xiXXmTs4gdpRRUZE7vGH/BcEL/zw+X2qKuR0BJU9UvRNY1VI7ddXNeiJ2ON7tyICdBR/7FUbqwFIBeK3IuhzSQMeoHzCceNx4eIgit/IKnKmaQWdOPM8Nyjg2Y6J27y4MvrTRuIX74mDWac/tun9a+J+caLDBDJnMQJGvXfYMBZLa3dR6dBq2A3oaAeME0wMTANBglghkgBZQMEAgEFAAQgQIllcy7nFJ3ZJB0TZ+gRKxGnPQyIFu2PntZcbao9+B8EFJo3ERiZZdxssQXS31203UyH/ZIoAgInEA=="
    }
}
