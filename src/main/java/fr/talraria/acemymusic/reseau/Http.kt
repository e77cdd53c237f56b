package fr.talraria.acemymusic.reseau

import fr.talraria.acemymusic.coeur.MusicBrainz
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object Http {

    /** Transport HTTP(S) brut : enveloppe fine autour de [HttpURLConnection].
     * Seules les URL `https://` sont servies ; les échecs réseau se rendent
     * en [Reponse] de code 0.
     */

    private const val LIMITE = 4 * 1024 * 1024

    /** User-Agent identifiant l'appli, dérivé du numéro de version. */
    val USER_AGENT = MusicBrainz.userAgent("2026.11.28.6".removeSuffix("-debug"))

    /**
     * Requête GET. [etag] déclenche le validateur If-None-Match (304 si
     * inchangé). [jeton] part en `Authorization: Bearer`. [accepte] surcharge
     * le type demandé, et [referer] part en `Referer`.
     */
    suspend fun get(
        url: String,
        etag: String? = null,
        jeton: String? = null,
        accepte: String = "application/json",
        referer: String? = null
    ): Reponse = requete("GET", url, null, etag, jeton, accepte, referer)

    /**
     * HEAD : le code seul, corps jamais lu, redirections non suivies.
     * 0 si échec (réseau, schéma).
     */
    suspend fun tete(url: String): Int = withContext(Dispatchers.IO) {
        // A non-https URL returns 0 without connecting, which is the same code as a network
        // failure.
        if (!url.startsWith("https://")) return@withContext 0
        var conn: HttpURLConnection? = null
        try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "HEAD"
                connectTimeout = 10_000
                readTimeout = 15_000
                // A 3xx response is returned as is instead of being followed.
                instanceFollowRedirects = false
                useCaches = false
                setRequestProperty("User-Agent", USER_AGENT)
            }
            conn.responseCode
        } catch (_: IOException) { 0 } finally { conn?.disconnect() }
    }

    /**
     * Télécharge [url] vers [cible], de façon atomique : on écrit un `.tmp`
     * qui n'est renommé en [cible] qu'une fois complet. Limite dure
     * [maxOctets] (taille annoncée + lecture). [progression](lu, total)
     * (total=-1 si inconnu). true seulement si le fichier est en place.
     */
    suspend fun telecharger(
        url: String, cible: File,
        maxOctets: Long, progression: ((Long, Long) -> Unit)? = null
    ): Boolean = withContext(Dispatchers.IO) {
        if (!url.startsWith("https://")) return@withContext false
        // The .tmp file sits in the same directory as cible, so the final rename stays within one
        // file system.
        val tmp = File(cible.parentFile, cible.name + ".tmp")
        var conn: HttpURLConnection? = null
        try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000
                readTimeout = 30_000
                setRequestProperty("User-Agent", USER_AGENT)
            }
            // An unknown length is -1 and passes this check, so the read loop below enforces
            // maxOctets on its own.
            if (conn.responseCode != 200 || conn.contentLengthLong > maxOctets) return@withContext false
            val total = conn.contentLengthLong
            var lu = 0L
            conn.inputStream.use { entree ->
                FileOutputStream(tmp).use { sortie ->
                    val tampon = ByteArray(32768)
                    while (true) {
                        val n = entree.read(tampon)
                        if (n < 0) break
                        lu += n
                        // The check runs before the write, so the .tmp file never holds more than
                        // maxOctets bytes.
                        if (lu > maxOctets) throw IOException("fichier trop gros")
                        sortie.write(tampon, 0, n)
                        // The callback runs on the IO dispatcher after each block, for example
                        // with lu=32768 and total=-1 when no length is announced.
                        progression?.invoke(lu, total)
                    }
                }
            }
            tmp.renameTo(cible)
        } catch (_: IOException) {
            // A partial .tmp file is removed, so a failed or oversized download leaves nothing
            // behind.
            tmp.delete()
            false
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * GET avec en-têtes explicites [entetes] ; l'`Accept` est pris dans
     * [entetes] (JSON à défaut). [garder] liste les en-têtes de réponse à
     * conserver dans la [Reponse]. [limite] borne la taille du corps lu.
     */
    suspend fun getTiers(
        url: String,
        entetes: Map<String, String>,
        garder: List<String> = emptyList(),
        limite: Int = LIMITE
    ): Reponse = requete("GET", url, null, null, null, entetes["Accept"] ?: "application/json", null, null, entetes, garder, limite)

    suspend fun postJson(url: String, corps: String, jeton: String? = null): Reponse =
        requete("POST", url, corps, null, jeton, "application/json")

    /** POST JSON dont l'authentification part en en-têtes [entetes], pas en `Bearer`. */
    suspend fun postJsonAvecEntetes(
        url: String, corps: String, entetes: Map<String, String>
    ): Reponse =
        requete("POST", url, corps, null, null, "application/json", entetesSortants = entetes)

    /**
     * POST JSON vers un tiers : [origine] part en `Origin`, et sa racine
     * (`origine/`) en `Referer`.
     */
    suspend fun postJsonTiers(
        url: String, corps: String, origine: String
    ): Reponse =
        requete("POST", url, corps, null, null, "application/json", referer = "$origine/", origine = origine)

    /**
     * Échange HTTP(S) complet. Les échecs réseau (IOException,
     * SecurityException) se résolvent en code 0. [corps] != null implique
     * un corps JSON. [limiteOctets] borne la taille du corps de réponse lu.
     */
    private suspend fun requete(
        methode: String,
        url: String,
        corps: String?,
        etag: String?,
        jeton: String?,
        accepte: String,
        referer: String? = null,
        origine: String? = null,
        entetesSortants: Map<String, String> = emptyMap(),
        garder: List<String> = emptyList(),
        limiteOctets: Int = LIMITE
    ): Reponse = withContext(Dispatchers.IO) {
        if (!url.startsWith("https://")) return@withContext Reponse(0, "")
        var conn: HttpURLConnection? = null
        try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = methode
                connectTimeout = 10_000
                readTimeout = 20_000
                instanceFollowRedirects = true
                useCaches = false
                setRequestProperty("User-Agent", USER_AGENT)
                setRequestProperty("Accept", accepte)
                setRequestProperty("Accept-Language", "fr")
                if (etag != null) setRequestProperty("If-None-Match", etag)
                if (jeton != null) setRequestProperty("Authorization", "Bearer $jeton")
                if (referer != null) setRequestProperty("Referer", referer)
                if (origine != null) setRequestProperty("Origin", origine)
                // These headers are set last, so they replace User-Agent, Accept and every header
                // set above under the same name.
                for ((k, v) in entetesSortants) setRequestProperty(k, v)
            }
            if (corps != null) {
                val octets = corps.toByteArray(Charsets.UTF_8)
                conn!!.doOutput = true
                // This is set after entetesSortants, so a Content-Type passed there is always
                // replaced by JSON.
                conn!!.setRequestProperty("Content-Type", "application/json")
                // The fixed length must be set before outputStream is opened; it sends
                // Content-Length instead of chunked encoding.
                conn!!.setFixedLengthStreamingMode(octets.size)
                conn!!.outputStream.use { it.write(octets) }
            }
            val code = conn!!.responseCode
            // errorStream may be null, for example with no body, so texte falls back to an empty
            // string.
            val flux = if (code < 400) conn!!.inputStream else conn!!.errorStream
            val texte = flux?.use { lire(it, limiteOctets) }
            // Headers missing from the response are left out of the map rather than mapped to
            // null.
            val enTetes = garder.mapNotNull { nom -> conn!!.getHeaderField(nom)?.let { nom to it } }.toMap()
            Reponse(
                code, texte ?: "", conn!!.getHeaderField("ETag"),
                conn!!.getHeaderField("Retry-After")?.trim()?.toLongOrNull(), enTetes,
                conn!!.getHeaderField("Cache-Control")
            )
        } catch (_: IOException) {
            // This also catches the IOException that lire throws when the body exceeds
            // limiteOctets.
            Reponse(0, "")
        } catch (_: SecurityException) {
            // Accès réseau refusé : traité comme un échec réseau.
            Reponse(0, "")
        } finally {
            conn?.disconnect()
        }
    }

    /** Lit [flux] en entier (UTF-8), en refusant au-delà de [limite] octets. */
    internal fun lire(flux: InputStream, limite: Int = LIMITE): String {
        val sortie = ByteArrayOutputStream()
        val tampon = ByteArray(16384)
        while (true) {
            val n = flux.read(tampon)
            if (n < 0) break
            sortie.write(tampon, 0, n)
            // The check follows the write, so up to limite plus one 16384-byte block is buffered
            // before rejection.
            if (sortie.size() > limite) throw IOException("réponse trop grosse")
        }
        return sortie.toString(Charsets.UTF_8.name())
    }

}
