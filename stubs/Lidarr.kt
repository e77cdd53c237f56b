// Stand-in, not the app's code: a small Lidarr server (the user's own music manager, whose address is a setting of
// the Lidarr card), in plain http on 127.0.0.1, answering what the card's "Enregistrer et tester" asks.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors

object LidarrFactice {
    /** The port the start uses (Lidarr's own default); taken, the server falls back to a free one. */
    const val PORT = 8686

    /** The API key it accepts (Lidarr › Settings › General). */
    const val CLE = "0a1b2c3d4e5f60718293a4b5c6d7e8f9"

    const val VERSION = "2.9.6.4552"

    private var serveur: HttpServer? = null

    /** The address to type in the Lidarr card. */
    val adresse: String get() = "http://127.0.0.1:${serveur!!.address.port}"

    /** Starts the server on [port] of 127.0.0.1 (0: any free port), once per JVM; gives its address. */
    @Synchronized
    fun demarrer(port: Int = PORT): String {
        if (serveur == null) {
            val boucle = InetAddress.getLoopbackAddress()
            serveur = (try {
                HttpServer.create(InetSocketAddress(boucle, port), 10)
            } catch (_: IOException) {
                HttpServer.create(InetSocketAddress(boucle, 0), 10)
            }).apply {
                executor = Executors.newCachedThreadPool { r -> Thread(r, "stand-in-lidarr").apply { isDaemon = true } }
                createContext("/") { ex -> ex.use { traiter(it) } }
                start()
            }
            println("stand-in: Lidarr at $adresse, API key $CLE")
        }
        return adresse
    }

    private fun traiter(ex: HttpExchange) {
        val (code, corps) = when {
            ex.requestHeaders.getFirst("X-Api-Key") != CLE -> 401 to """{"error":"Unauthorized"}"""
            ex.requestMethod != "GET" -> 405 to "{}"
            else -> when (ex.requestURI.path) {
                "/api/v1/system/status" -> 200 to
                    """{"appName":"Lidarr","instanceName":"Lidarr","version":"$VERSION","isDebug":false,"urlBase":"","osName":"debian"}"""
                "/api/v1/rootfolder" -> 200 to
                    """[{"id":1,"name":"Musique","path":"/music","accessible":true,"freeSpace":500107862016,"defaultQualityProfileId":1,"defaultMetadataProfileId":1}]"""
                "/api/v1/qualityprofile" -> 200 to
                    """[{"id":1,"name":"Any","upgradeAllowed":false},{"id":2,"name":"Lossless","upgradeAllowed":true}]"""
                "/api/v1/metadataprofile" -> 200 to
                    """[{"id":1,"name":"Standard"},{"id":2,"name":"None"}]"""
                else -> 404 to """{"message":"NotFound"}"""
            }
        }
        val octets = corps.toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, octets.size.toLong())
        ex.responseBody.write(octets)
    }
}
