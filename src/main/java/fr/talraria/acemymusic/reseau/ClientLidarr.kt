/*
 * Wraps a Lidarr-style HTTP API behind blocking calls. Every public method goes through appel,
 * which builds the URL from the base address, sends the API key as a header and returns the
 * response body as text; the coeur helpers then turn that text into model objects. Any failure
 * reaches the caller as ErreurLidarr carrying a code. envoyer chains several calls: it either
 * updates an existing artist album by album or creates the artist in one request.
 */
package fr.talraria.acemymusic.reseau

import fr.talraria.acemymusic.coeur.AlbumLidarr
import fr.talraria.acemymusic.coeur.ChoixLidarr
import fr.talraria.acemymusic.coeur.EtatAlbumLidarr
import fr.talraria.acemymusic.coeur.Lidarr
import fr.talraria.acemymusic.coeur.LidarrAlbums
import fr.talraria.acemymusic.coeur.ReglagesLidarr
import fr.talraria.acemymusic.coeur.SuiviLidarr

import java.io.IOException
import java.io.InterruptedIOException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class ClientLidarr(adresse: String, private val cle: String, delaiS: Long = 10,
                    private val agent: String = "ace-mymusic-android") {

    /**
     * If normaliser returns null, the raw address is tried; if neither parses as a URL,
     * construction fails with IllegalArgumentException.
     */
    private val base: HttpUrl = (Lidarr.normaliser(adresse) ?: adresse).toHttpUrlOrNull()
        ?: throw IllegalArgumentException("adresse invalide")

    /**
     * With the default delaiS of 10, each phase may take 10 s and the whole call 12 s. Redirects
     * are not followed, so a 3xx reply counts as unsuccessful and fails with that status code.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(delaiS, TimeUnit.SECONDS)
        .readTimeout(delaiS, TimeUnit.SECONDS)
        .writeTimeout(delaiS, TimeUnit.SECONDS)
        .callTimeout(delaiS + 2, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    private val json = "application/json".toMediaType()

    private fun url(chemin: String, params: List<Pair<String, String>>): HttpUrl {
        val b = base.newBuilder()
        // "api/v1/system/status" becomes four encoded segments appended to the base path; leading
        // and trailing slashes are trimmed first.
        chemin.trim('/').split('/').forEach { b.addPathSegment(it) }
        params.forEach { (k, v) -> b.addQueryParameter(k, v) }
        return b.build()
    }

    private fun appel(methode: String, chemin: String,
                      params: List<Pair<String, String>> = emptyList(),
                      corps: String? = null): String {
        return try {
            val req = Request.Builder()
                .url(url(chemin, params))
                .header("X-Api-Key", cle)
                .header("Accept", "application/json")
                .header("User-Agent", agent)
                .method(methode, corps?.toRequestBody(json))
                .build()
            client.newCall(req).execute().use { r ->
                if (!r.isSuccessful) throw ErreurLidarr(r.code)
                // A reply with no body yields an empty string.
                r.body?.string().orEmpty()
            }
        } catch (e: ErreurLidarr) {
            // Rethrown as is, so the HTTP status it carries reaches the caller.
            throw e
        } catch (e: UnknownHostException) {
            // Hôte introuvable
            throw ErreurLidarr(-2)
        } catch (e: InterruptedIOException) {
            // Timeouts and other I/O failures share code -1; an unknown host gets -2 and an HTTP
            // error keeps its status.
            throw ErreurLidarr(-1)
        } catch (e: IOException) {
            throw ErreurLidarr(-1)
        }
    }

    /**
     * Falls back to "?" when no version can be read from the status reply.
     */
    fun statut(): String = Lidarr.version(appel("GET", "api/v1/system/status")) ?: "?"
    fun dossiers(): List<String> = Lidarr.dossiers(appel("GET", "api/v1/rootfolder"))
    fun qualites(): List<ChoixLidarr> = Lidarr.profils(appel("GET", "api/v1/qualityprofile"))
    fun metadonnees(): List<ChoixLidarr> = Lidarr.profils(appel("GET", "api/v1/metadataprofile"))

    fun chercher(terme: String): List<AlbumLidarr> =
        LidarrAlbums.albums(appel("GET", "api/v1/album/lookup", listOf("term" to terme)))

    fun envoyer(albums: List<AlbumLidarr>, r: ReglagesLidarr): EnvoiLidarr {
        // The albums must be non-empty and all belong to the first album's artist.
        require(albums.isNotEmpty())
        val mbidArtiste = albums.first().mbidArtiste
        require(albums.all { it.mbidArtiste == mbidArtiste })
        val existant = LidarrAlbums.premierObjet(
            appel("GET", "api/v1/artist", listOf("" to mbidArtiste)))
        // An existing artist with a readable id takes the album-by-album path; otherwise the
        // artist is created with all the albums.
        if (existant != null && LidarrAlbums.id(existant) != null) {
            val mbidsAlbums = mutableMapOf<String, Int>()
            val ids = mutableListOf<Int>()
            val vus = mutableSetOf<String>()
            for (a in albums) {
                // A repeated album mbid is handled only once.
                if (!vus.add(a.mbid)) continue
                val connu = LidarrAlbums.premierObjet(
                    appel("GET", "api/v1/album", listOf("foreignAlbumId" to a.mbid)))
                val id = LidarrAlbums.id(connu)
                if (id != null) {
                    appel("PUT", "api/v1/album/monitor",
                        corps = LidarrAlbums.corpsSurveiller(listOf(id)))
                    ids.add(id)
                    mbidsAlbums[a.mbid] = id
                } else {
                    // The album is unknown, so it is created under the existing artist, and the
                    // search flag goes in the request body.
                    val cree = analyserObjet(appel("POST", "api/v1/album",
                        corps = LidarrAlbums.corpsAlbum(a, existant, r.recherche)))
                    // If the reply cannot be parsed or has no id, this mbid is left out of the
                    // returned map.
                    LidarrAlbums.id(cree)?.let { mbidsAlbums[a.mbid] = it }
                }
            }
            // The search command covers only albums that were already known and are now monitored.
            if (r.recherche && ids.isNotEmpty()) {
                appel("POST", "api/v1/command", corps = LidarrAlbums.corpsRecherche(ids))
            }
            return EnvoiLidarr(mbidsAlbums, false)
        }
        appel("POST", "api/v1/artist",
            corps = LidarrAlbums.corpsArtiste(albums, r))
        return EnvoiLidarr(emptyMap(), true)
    }

    /**
     * Returns null for invalid JSON or for JSON that is not an object.
     */
    private fun analyserObjet(s: String): JsonObject? =
        runCatching { Json.parseToJsonElement(s) }.getOrNull() as? JsonObject

    /**
     * The queue is requested with a page size of 200.
     */
    fun file(): Set<Int> =
        SuiviLidarr.enTelechargement(appel("GET", "api/v1/queue", listOf("pageSize" to "200")))

    fun albums(ids: Collection<Int>): List<EtatAlbumLidarr> {
        if (ids.isEmpty()) return emptyList()
        // Repeated ids are dropped before the query: [5, 5, 7] sends albumIds=5&albumIds=7.
        return SuiviLidarr.etats(appel("GET", "api/v1/album",
            ids.distinct().map { "albumIds" to it.toString() }))
    }

    /**
     * Returns the first state parsed from the reply, or null when there is none.
     */
    fun album(mbid: String): EtatAlbumLidarr? =
        SuiviLidarr.etats(appel("GET", "api/v1/album",
            listOf("foreignAlbumId" to mbid))).firstOrNull()
}
