// Stand-in, not the app's code: the song searches of iTunes (https://itunes.apple.com/search) and Deezer
// (https://api.deezer.com/search) and their artwork hosts (*.mzstatic.com, cdn-images.dzcdn.net), answering from the
// recordings and releases of the catalogue of stubs/; the artwork is the release's cover, as the Cover Art Archive's
// stand-in draws it, at the size the address asks for.
package stubs

import kotlin.math.absoluteValue
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import stubs.Catalogue.Enregistrement
import stubs.Catalogue.Parution

object ItunesDeezerFactice : ServiceFactice {
    private const val DEEZER_IMAGES = "cdn-images.dzcdn.net"

    override val hotes = setOf("itunes.apple.com", "*.mzstatic.com", "api.deezer.com", DEEZER_IMAGES, "e-cdns-images.dzcdn.net")

    override fun repondre(r: Requete): Reponse? = when {
        r.hote == "itunes.apple.com" && r.chemin == "/search" -> itunes(r)
        r.hote.endsWith(".mzstatic.com") ->
            Regex("""^/image/thumb/Music/v4/([0-9a-f-]{36})/source/(\d+)x(\d+)bb\.(?:jpg|png|webp)$""").matchEntire(r.chemin)
                ?.destructured?.let { (graine, l, _) -> ImagesFactices.reponse(graine, l.toInt().coerceIn(16, 3000)) }
        r.hote == "api.deezer.com" && r.chemin == "/search" -> deezer(r)
        r.hote.endsWith(".dzcdn.net") ->
            Regex("""^/images/cover/([0-9a-f]{32})/(\d+)x(\d+)-[0-9a-z-]+\.jpg$""").matchEntire(r.chemin)
                ?.destructured?.let { (md5, l, _) -> ImagesFactices.reponse(uuid(md5), l.toInt().coerceIn(16, 3000)) }
        else -> null
    }

    /** A number id drawn from [cle], as the two stores give them. */
    private fun nombre(cle: String): Long = 100_000_000L + (cle.hashCode().toLong().absoluteValue % 900_000_000L)

    private fun uuid(h: String) = "${h.substring(0, 8)}-${h.substring(8, 12)}-${h.substring(12, 16)}-${h.substring(16, 20)}-${h.substring(20)}"

    /** Where a store sells [e]: its releases, the oldest first. */
    private fun ventes(e: Enregistrement): List<Parution> = Catalogue.parutionsDe(e).sortedBy { it.date }

    // ---- iTunes: /search?term=…&entity=song&limit=…&country=… ----

    private fun itunes(r: Requete): Reponse {
        val terme = r.param("term") ?: return Reponse.json("""{"errorMessage":"Invalid value(s) for key(s): [term]","queryParameters":{}}""", 400)
        val limite = r.param("limit")?.toIntOrNull()?.coerceIn(1, 200) ?: 50
        val pays = r.param("country") ?: "US"
        // The entity, media and attribute parameters are ignored, so songs come back whatever the
        // query asks for, unlike iTunes, which gives albums or artists for entity=album or
        // entity=musicArtist.
        val trouves = RechercheCatalogue.enregistrements(terme).flatMap { e -> ventes(e).map { e to it } }.take(limite)
        val json = buildJsonObject {
            put("resultCount", trouves.size)
            putJsonArray("results") { trouves.forEach { (e, p) -> add(chanson(e, p, pays)) } }
        }
        return Reponse(200, json.toString().toByteArray(), "text/javascript; charset=utf-8")
    }

    /**
     * These song objects lack fields that the real iTunes search returns for a track, such as
     * previewUrl, artistViewUrl, collectionViewUrl and the prices.
     */
    private fun chanson(e: Enregistrement, p: Parution, pays: String): JsonObject = buildJsonObject {
        val d = p.media.indexOfFirst { e in it }
        val art = "https://is${1 + (p.id.hashCode() and 3)}-ssl.mzstatic.com/image/thumb/Music/v4/${p.id}/source"
        put("wrapperType", "track")
        put("kind", "song")
        put("artistId", nombre(e.credits.first().artiste.id))
        put("collectionId", nombre(p.id))
        put("trackId", nombre(e.id + p.id))
        put("artistName", e.artiste)
        put("collectionName", p.titre)
        put("trackName", e.titre)
        put("collectionCensoredName", p.titre)
        put("trackCensoredName", e.titre)
        put("trackViewUrl", "https://music.apple.com/${pays.lowercase()}/album/${nombre(p.id)}?i=${nombre(e.id + p.id)}")
        put("artworkUrl30", "$art/30x30bb.jpg")
        put("artworkUrl60", "$art/60x60bb.jpg")
        put("artworkUrl100", "$art/100x100bb.jpg")
        put("releaseDate", "${p.date}T08:00:00Z")
        put("trackExplicitness", "notExplicit")
        put("discCount", p.media.size)
        put("discNumber", d + 1)
        put("trackCount", p.media[d].size)
        put("trackNumber", p.media[d].indexOf(e) + 1)
        put("trackTimeMillis", e.dureeMs)
        // Any country other than FR gives USA and USD here, whereas iTunes gives each storefront's
        // own country code and currency, such as GBR and GBP for GB.
        put("country", if (pays.uppercase() == "FR") "FRA" else "USA")
        put("currency", if (pays.uppercase() == "FR") "EUR" else "USD")
        put("primaryGenreName", e.genres.firstOrNull()?.replaceFirstChar { it.uppercase() } ?: "Électronique")
        put("isStreamable", true)
    }

    // ---- Deezer: /search?q=artist:"A" track:"T" (or free words)&limit=… ----

    private fun champ(q: String, nom: String) = Regex("""$nom:"([^"]*)"""").find(q)?.groupValues?.get(1)

    private fun deezer(r: Requete): Reponse {
        val q = r.param("q")?.takeIf { it.isNotBlank() }
            ?: return Reponse.json("""{"error":{"type":"MissingParameterException","message":"Missing parameters: q","code":501}}""")
        // The index parameter is ignored and no next link is given, so only the first page of
        // results comes back, unlike Deezer, which pages its search with index.
        val limite = r.param("limit")?.toIntOrNull()?.coerceIn(1, 100) ?: 25
        val artiste = champ(q, "artist")
        val titre = champ(q, "track")
        val trouves = (if (artiste != null || titre != null) Catalogue.enregistrements(artiste, titre)
            else RechercheCatalogue.enregistrements(q)).flatMap { e -> ventes(e).map { e to it } }
        return Reponse.json(buildJsonObject {
            putJsonArray("data") { trouves.take(limite).forEach { (e, p) -> add(titreDeezer(e, p)) } }
            put("total", trouves.size)
        }.toString())
    }

    private fun titreDeezer(e: Enregistrement, p: Parution): JsonObject = buildJsonObject {
        val md5 = p.id.replace("-", "")
        fun cover(n: Int) = "https://$DEEZER_IMAGES/images/cover/$md5/${n}x$n-000000-80-0-0.jpg"
        val a = e.credits.first().artiste
        put("id", nombre(e.id + p.id))
        put("readable", true)
        put("title", e.titre)
        put("title_short", e.titre)
        put("link", "https://www.deezer.com/track/${nombre(e.id + p.id)}")
        put("duration", e.dureeMs / 1000)
        put("rank", 500_000 + e.dureeMs % 400_000)
        put("explicit_lyrics", false)
        put("md5_image", md5)
        putJsonObject("artist") {
            put("id", nombre(a.id))
            put("name", a.nom)
            put("link", "https://www.deezer.com/artist/${nombre(a.id)}")
            put("type", "artist")
        }
        putJsonObject("album") {
            put("id", nombre(p.id))
            put("title", p.titre)
            put("cover", "https://api.deezer.com/album/${nombre(p.id)}/image")
            put("cover_small", cover(56))
            put("cover_medium", cover(250))
            put("cover_big", cover(500))
            put("cover_xl", cover(1000))
            put("md5_image", md5)
            put("type", "album")
        }
        put("type", "track")
    }
}
