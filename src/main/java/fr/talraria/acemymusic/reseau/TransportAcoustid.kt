/*
 * Sends one form-encoded POST to the AcoustID lookup endpoint and returns the status code, the
 * response text and any Retry-After seconds as a ReponseHttp. A rejected URL, an IOException or a
 * SecurityException all yield code 0 with empty text, so callers see these failures as that code
 * instead of an exception. The connection is disconnected in finally on every path that opened it.
 */
package fr.talraria.acemymusic.reseau

import fr.talraria.acemymusic.coeur.ReponseHttp
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
Le transport réseau vers l'API AcoustID : une requête POST unique,
corps en formulaire, réponse lue en texte.
*/
internal object TransportAcoustid {
    /** 2 Mio : taille maximale acceptée pour une réponse. */
    private const val LIMITE = 2 * 1024 * 1024

    fun poster(
        url: String,
        corps: String,
    ): ReponseHttp {
        // Only this exact URL passes; anything else returns code 0 before any connection is
        // opened.
        if (url != "https://api.acoustid.org/v2/lookup") return ReponseHttp(0, "") // registre blanc
        var connexion: HttpURLConnection? = null
        try {
            connexion =
                (URL(url).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 10_000
                    readTimeout = 20_000
                    // Redirects are not followed, so a 3xx reply comes back with its own code.
                    instanceFollowRedirects = false
                    useCaches = false
                    doOutput = true
                    setRequestProperty("User-Agent", Http.USER_AGENT)
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                }
            val octets = corps.toByteArray(Charsets.UTF_8)
            // Declares the UTF-8 byte count, not the character count, so the body streams with a
            // fixed length.
            connexion.setFixedLengthStreamingMode(octets.size)
            connexion.outputStream.use { it.write(octets) }

            // Codes 400 and above are read from errorStream; a null stream gives empty text.
            val code = connexion.responseCode
            val texte =
                (if (code >= 400) connexion.errorStream else connexion.inputStream)?.use { flux ->
                    val sortie = ByteArrayOutputStream()
                    val tampon = ByteArray(16 * 1024)
                    var lu = flux.read(tampon)
                    while (lu >= 0) {
                        sortie.write(tampon, 0, lu)
                        // The size is checked after each chunk, so up to LIMITE plus one 16 KiB
                        // chunk is buffered before the IOException, which the catch below turns
                        // into code 0.
                        if (sortie.size() > LIMITE) throw IOException("réponse trop grosse")
                        lu = flux.read(tampon)
                    }
                    sortie.toString(Charsets.UTF_8.name())
                } ?: ""
            /* Retry-After éventuel, en secondes. */
            val retry =
                connexion
                    .getHeaderField(
                        "Retry-After",
                    )?.trim()
                    ?.toLongOrNull()
            // retry is null when the header is absent or not a plain integer, such as an HTTP
            // date.
            return ReponseHttp(code, texte, retry)
        } catch (_: IOException) {
            return ReponseHttp(0, "")
        } catch (_: SecurityException) {
            return ReponseHttp(0, "")
        } finally {
            connexion?.disconnect()
        }
    }
}
