// Stand-in, not the app's code: the server that answers, under Robolectric, for the outside web services that the
// app calls at fixed https addresses (MusicBrainz, Cover Art Archive, Wikidata, Wikipédia, ...; see SERVICES).
// The app reaches it with no change to its code: a certificate made at run time and trusted through
// javax.net.ssl.trustStore, and an https proxy (a CONNECT tunnel) that leads every host name to this server.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.security.KeyStore
import java.security.Security
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.conscrypt.Conscrypt

/**
 * The stand-in server. [demarrer] must run in the JVM of the app (the start, or a test) before the app's first
 * TLS call: Conscrypt keeps the first trust manager it builds.
 *
 * Requests are handed to the [ServiceFactice] of [SERVICES] whose [ServiceFactice.hotes] holds the Host header
 * (a leading "*." matches any sub-domain); no service or a null answer gives a 404. HEAD gets the headers of the
 * GET answer without its body; a Range header on a 200 answer gives a 206 with Content-Range. With the system
 * property `stubs.journal` set, each request is printed with its status.
 */
object ServeurFactice {
    private const val MOT_DE_PASSE = "stand-in"
    private const val PROPRIETE = "stubs.serveur"

    /** The server's port on 127.0.0.1 (the tunnel's port is in https.proxyPort). */
    @Volatile
    var port: Int = 0
        private set

    /**
     * Starts the server, once per JVM (the Robolectric sandbox may load this object more than once; the system
     * property says it is already running).
     */
    @Synchronized
    fun demarrer() {
        if (System.getProperty(PROPRIETE) != null) return
        val dossier = dossierCertificat()
        val noms = SERVICES.flatMap { it.hotes }.map { it.lowercase() }.toSortedSet().ifEmpty { sortedSetOf("stand-in.example") }
        val cles = File(dossier, "serveur.p12")
        val confiance = File(dossier, "confiance.p12")
        val certificat = File(dossier, "serveur.crt")
        keytool(
            "-genkeypair", "-alias", "serveur", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
            "-dname", "CN=stand-in", "-ext", "SAN=" + noms.joinToString(",") { "dns:$it" },
            "-keystore", cles.path, "-storetype", "PKCS12", "-storepass", MOT_DE_PASSE, "-keypass", MOT_DE_PASSE,
        )
        keytool("-exportcert", "-alias", "serveur", "-file", certificat.path,
            "-keystore", cles.path, "-storetype", "PKCS12", "-storepass", MOT_DE_PASSE)
        keytool("-importcert", "-noprompt", "-alias", "stand-in", "-file", certificat.path,
            "-keystore", confiance.path, "-storetype", "PKCS12", "-storepass", MOT_DE_PASSE)

        // Robolectric puts Conscrypt first; the JDK's own TLS would then fail the handshake.
        val fournisseur = Security.getProvider("Conscrypt") ?: Conscrypt.newProvider()
        val contexte = SSLContext.getInstance("TLS", fournisseur)
        val magasin = KeyStore.getInstance("PKCS12").apply {
            FileInputStream(cles).use { load(it, MOT_DE_PASSE.toCharArray()) }
        }
        val km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(magasin, MOT_DE_PASSE.toCharArray()) }
        contexte.init(km.keyManagers, null, null)

        val boucle = InetAddress.getLoopbackAddress()
        // Made from a daemon thread, so that the server's dispatcher thread is a daemon too and never holds the JVM.
        var serveur: HttpsServer? = null
        var erreur: Throwable? = null
        Thread {
            try {
                serveur = HttpsServer.create(InetSocketAddress(boucle, 0), 50).apply {
                    httpsConfigurator = HttpsConfigurator(contexte)
                    executor = Executors.newCachedThreadPool { r -> Thread(r, "stand-in").apply { isDaemon = true } }
                    createContext("/") { ex -> traiter(ex) }
                    start()
                }
            } catch (t: Throwable) {
                erreur = t
            }
        }.apply { isDaemon = true; start(); join() }
        erreur?.let { throw it }
        port = serveur!!.address.port
        val tunnel = ServerSocket(0, 50, boucle)
        Thread({ accepter(tunnel) }, "stand-in-tunnel").apply { isDaemon = true; start() }

        System.setProperty("javax.net.ssl.trustStore", confiance.absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword", MOT_DE_PASSE)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("https.proxyHost", boucle.hostAddress)
        System.setProperty("https.proxyPort", tunnel.localPort.toString())
        System.setProperty(PROPRIETE, port.toString())
    }

    /** A directory of this JVM's own under target/ (test classes run two JVMs at a time). */
    private fun dossierCertificat(): File {
        val cible = File("target").apply { mkdirs() }
        val dossier = Files.createTempDirectory(cible.toPath(), "stand-in-tls").toFile()
        dossier.deleteOnExit()
        listOf("serveur.p12", "confiance.p12", "serveur.crt").forEach { File(dossier, it).deleteOnExit() }
        return dossier
    }

    private fun keytool(vararg args: String) {
        val outil = File(System.getProperty("java.home"), "bin/keytool")
        val p = ProcessBuilder(listOf(outil.path) + args).redirectErrorStream(true).start()
        val sortie = p.inputStream.readBytes().toString(Charsets.UTF_8)
        check(p.waitFor() == 0) { "keytool ${args.first()}: $sortie" }
    }

    // ---- the CONNECT tunnel: every "CONNECT host:443" is piped to the server, TLS stays end to end ----

    private fun accepter(tunnel: ServerSocket) {
        while (true) {
            val client = tunnel.accept()
            Thread({ relier(client) }, "stand-in-tunnel").apply { isDaemon = true; start() }
        }
    }

    private fun relier(client: Socket) {
        try {
            val entree = client.getInputStream()
            val ligne = enTete(entree).lineSequence().firstOrNull().orEmpty()
            if (!ligne.startsWith("CONNECT ")) {
                client.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".toByteArray())
                client.close()
                return
            }
            val serveur = Socket(InetAddress.getLoopbackAddress(), port)
            client.getOutputStream().apply { write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray()); flush() }
            Thread({ copier(serveur.getInputStream(), client.getOutputStream(), client, serveur) }, "stand-in-tunnel")
                .apply { isDaemon = true; start() }
            copier(entree, serveur.getOutputStream(), client, serveur)
        } catch (_: Exception) {
            client.close()
        }
    }

    /** The proxy request's head, up to the blank line, read byte by byte (nothing of the TLS stream after it). */
    private fun enTete(entree: InputStream): String {
        val tampon = ByteArrayOutputStream()
        while (true) {
            val b = entree.read()
            if (b < 0) break
            tampon.write(b)
            val t = tampon.toByteArray()
            if (t.size >= 4 && t[t.size - 4] == '\r'.code.toByte() && t[t.size - 3] == '\n'.code.toByte() &&
                t[t.size - 2] == '\r'.code.toByte() && t[t.size - 1] == '\n'.code.toByte()) break
        }
        return tampon.toString(Charsets.ISO_8859_1.name())
    }

    private fun copier(de: InputStream, vers: OutputStream, a: Socket, b: Socket) {
        try {
            val tampon = ByteArray(16384)
            while (true) {
                val n = de.read(tampon)
                if (n < 0) break
                vers.write(tampon, 0, n)
                vers.flush()
            }
        } catch (_: Exception) {
        } finally {
            runCatching { a.close() }
            runCatching { b.close() }
        }
    }

    // ---- dispatching ----

    /** The service that answers for [hote]: an exact name first, then the longest "*." suffix. */
    fun service(hote: String): ServiceFactice? {
        val h = hote.lowercase()
        SERVICES.firstOrNull { s -> s.hotes.any { it.lowercase() == h } }?.let { return it }
        return SERVICES.flatMap { s -> s.hotes.filter { it.startsWith("*.") }.map { it.lowercase().substring(1) to s } }
            .filter { (suffixe, _) -> h.endsWith(suffixe) }
            .maxByOrNull { it.first.length }?.second
    }

    private fun traiter(ex: HttpExchange) {
        try {
            val uri = ex.requestURI
            val hote = (ex.requestHeaders.getFirst("Host") ?: "").substringBefore(':').lowercase()
            val corps = ex.requestBody.use { it.readBytes() }
            val requete = Requete(ex.requestMethod.uppercase(), hote, uri.rawPath, uri.rawQuery,
                ex.requestHeaders.toMap(), corps)
            // HEAD is answered as the GET would be, without the body.
            val tete = requete.methode == "HEAD"
            val demande = if (tete) Requete("GET", hote, uri.rawPath, uri.rawQuery, ex.requestHeaders.toMap(), corps)
                else requete
            val reponse = try {
                service(hote)?.repondre(demande) ?: Reponse.introuvable()
            } catch (e: Exception) {
                System.err.println("stand-in: $hote ${uri}: $e")
                e.printStackTrace()
                Reponse.texte("stand-in: $e", code = 500)
            }
            envoyer(ex, requete, reponse, tete)
            if (System.getProperty("stubs.journal") != null) {
                println("stand-in: ${requete.methode} https://$hote$uri -> ${reponse.code}")
            }
        } catch (e: Exception) {
            System.err.println("stand-in: $e")
        } finally {
            ex.close()
        }
    }

    private fun envoyer(ex: HttpExchange, requete: Requete, reponse: Reponse, tete: Boolean) {
        var code = reponse.code
        var corps = reponse.corps
        val entetes = ex.responseHeaders
        entetes.set("Content-Type", reponse.type)
        reponse.entetes.forEach { (k, v) -> entetes.set(k, v) }
        if (code == 200) {
            entetes.set("Accept-Ranges", "bytes")
            val plage = requete.entete("Range")?.let { Regex("""bytes=(\d*)-(\d*)""").matchEntire(it.trim()) }
            if (plage != null) {
                val total = corps.size.toLong()
                val (a, b) = plage.destructured
                val debut = if (a.isEmpty()) (total - (b.toLongOrNull() ?: 0)).coerceAtLeast(0) else a.toLong()
                val fin = if (a.isEmpty() || b.isEmpty()) total - 1 else minOf(b.toLong(), total - 1)
                if (debut >= total || debut > fin) {
                    entetes.set("Content-Range", "bytes */$total")
                    code = 416
                    corps = ByteArray(0)
                } else {
                    entetes.set("Content-Range", "bytes $debut-$fin/$total")
                    code = 206
                    corps = corps.copyOfRange(debut.toInt(), fin.toInt() + 1)
                }
            }
        }
        if (tete) {
            // HttpServer sends no length for HEAD by itself: the length of the GET body is set here.
            entetes.set("Content-Length", corps.size.toString())
            ex.sendResponseHeaders(code, -1)
        } else if (corps.isEmpty()) {
            ex.sendResponseHeaders(code, -1)
        } else {
            ex.sendResponseHeaders(code, corps.size.toLong())
            ex.responseBody.use { it.write(corps) }
        }
    }
}
