// Stand-in, not the app's code: YouTube as the app calls it: YouTube Music's search (InnerTube,
// https://music.youtube.com/youtubei/v1/search), oEmbed (https://www.youtube.com/oembed) and the pictures of videos
// and tracks (i.ytimg.com thumbnails, lh3.googleusercontent.com covers), answering from the videos of
// CatalogueYouTube.kt; pictures are JPEGs made at run time.
package stubs

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.URI
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import stubs.CatalogueYouTube.Type
import stubs.CatalogueYouTube.Video

/**
 * Routes by Host to a YouTube Music search, an oEmbed answer, i.ytimg.com frames and
 * googleusercontent covers, all built from CatalogueYouTube. Pictures are drawn at run time and
 * kept per id and size in faites: a flat colour with an oval, or a track's cover letterboxed, so
 * they never match YouTube's real images.
 */
object YouTubeFactice : ServiceFactice {
    override val hotes = setOf(
        "music.youtube.com", "www.youtube.com", "i.ytimg.com",
        "lh3.googleusercontent.com", "yt3.googleusercontent.com", "yt3.ggpht.com",
    )

    override fun repondre(r: Requete): Reponse? = when (r.hote) {
        "music.youtube.com" -> if (r.chemin == "/youtubei/v1/search") recherche(r) else null
        "www.youtube.com" -> if (r.chemin == "/oembed") oembed(r) else null
        "i.ytimg.com" -> vignette(r)
        else -> pochette(r)
    }

    // ---- YouTube Music: POST /youtubei/v1/search ----

    private fun recherche(r: Requete): Reponse {
        if (r.methode != "POST") return erreur(405, "Method Not Allowed")
        val corps = runCatching { Json.parseToJsonElement(r.corpsTexte()).jsonObject }.getOrNull()
            ?: return erreur(400, "Invalid JSON payload received.")
        val client = (corps["context"] as? JsonObject)?.get("client") as? JsonObject
        if ((client?.get("clientName") as? JsonPrimitive)?.content != "WEB_REMIX") return erreur(400, "Request contains an invalid argument.")
        val q = (corps["query"] as? JsonPrimitive)?.content.orEmpty()
        // Results stop at 20 and no continuation is returned, whereas YouTube Music pages further
        // results through continuations.
        val trouvees = CatalogueYouTube.chercher(q).take(20)
        return Reponse.json(buildJsonObject {
            putJsonObject("responseContext") { put("visitorData", "stand-in") }
            putJsonObject("contents") {
                putJsonObject("tabbedSearchResultsRenderer") {
                    putJsonArray("tabs") {
                        addJsonObject {
                            putJsonObject("tabRenderer") {
                                put("title", "YT Music")
                                put("selected", true)
                                putJsonObject("content") {
                                    putJsonObject("sectionListRenderer") {
                                        putJsonArray("contents") {
                                            rayon("Titres", trouvees.filter { it.type == Type.ATV })?.let { add(it) }
                                            rayon("Vidéos", trouvees.filter { it.type != Type.ATV })?.let { add(it) }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }.toString())
    }

    private fun erreur(code: Int, message: String) = Reponse.json(buildJsonObject {
        putJsonObject("error") { put("code", code); put("message", message); put("status", if (code == 400) "INVALID_ARGUMENT" else "UNKNOWN") }
    }.toString(), code)

    private fun rayon(titre: String, videos: List<Video>): JsonObject? {
        if (videos.isEmpty()) return null
        return buildJsonObject {
            putJsonObject("musicShelfRenderer") {
                put("title", runs(texte(titre)))
                putJsonArray("contents") { videos.forEach { add(element(it)) } }
            }
        }
    }

    private fun texte(t: String) = buildJsonObject { put("text", t) }

    private fun runs(vararg r: JsonObject) = buildJsonObject { put("runs", JsonArray(r.toList())) }

    private fun page(texte: String, type: String, id: String) = buildJsonObject {
        put("text", texte)
        putJsonObject("navigationEndpoint") {
            putJsonObject("browseEndpoint") {
                put("browseId", id)
                putJsonObject("browseEndpointContextSupportedConfigs") {
                    putJsonObject("browseEndpointContextMusicConfig") { put("pageType", type) }
                }
            }
        }
    }

    private fun colonne(r: JsonObject) = buildJsonObject {
        putJsonObject("musicResponsiveListItemFlexColumnRenderer") { put("text", r); put("displayPriority", "MUSIC_RESPONSIVE_LIST_ITEM_COLUMN_DISPLAY_PRIORITY_HIGH") }
    }

    private fun duree(s: Int) = "%d:%02d".format(s / 60, s % 60)

    private fun vues(n: Long) = when {
        n >= 1_000_000 -> "${n / 1_000_000} M de vues"
        n >= 1_000 -> "${n / 1_000} k vues"
        else -> "$n vues"
    }

    /** One result as YouTube Music draws it: title, then kind • artists • album (or views) • duration. */
    private fun element(v: Video): JsonObject = buildJsonObject {
        val e = v.enregistrement
        val point = texte(" • ")
        val artistes = e.credits.flatMap { c ->
            listOfNotNull(page(c.nom, "MUSIC_PAGE_TYPE_ARTIST", "UC" + CatalogueYouTube.id("artiste/${c.artiste.id}") + "stand-in"),
                c.jointure.takeIf { it.isNotEmpty() }?.let { texte(it) })
        }
        val details = when (v.type) {
            Type.ATV -> listOf(texte("Titre"), point) + artistes +
                listOfNotNull(v.groupe?.let { point }, v.groupe?.let { page(it.titre, "MUSIC_PAGE_TYPE_ALBUM", "MPREb_" + CatalogueYouTube.id("album/${it.id}")) }) +
                listOf(point, texte(duree(v.dureeS)))
            Type.OMV -> listOf(texte("Vidéo"), point) + artistes + listOf(point, texte(vues(v.vues)), point, texte(duree(v.dureeS)))
            Type.UGC -> listOf(texte("Vidéo"), point, page(v.chaine, "MUSIC_PAGE_TYPE_USER_CHANNEL", "UC" + CatalogueYouTube.id("chaine/${v.chaine}")),
                point, texte(vues(v.vues)), point, texte(duree(v.dureeS)))
        }
        putJsonObject("musicResponsiveListItemRenderer") {
            putJsonObject("thumbnail") {
                putJsonObject("musicThumbnailRenderer") {
                    putJsonObject("thumbnail") {
                        putJsonArray("thumbnails") {
                            vignettes(v).forEach { (url, cote) -> addJsonObject { put("url", url); put("width", cote.first); put("height", cote.second) } }
                        }
                    }
                }
            }
            putJsonObject("overlay") {
                putJsonObject("musicItemThumbnailOverlayRenderer") {
                    putJsonObject("content") {
                        putJsonObject("musicPlayButtonRenderer") {
                            putJsonObject("playNavigationEndpoint") {
                                putJsonObject("watchEndpoint") {
                                    put("videoId", v.id)
                                    putJsonObject("watchEndpointMusicSupportedConfigs") {
                                        putJsonObject("watchEndpointMusicConfig") { put("musicVideoType", v.type.musique) }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            putJsonArray("flexColumns") {
                add(colonne(runs(texte(v.titre).let { t ->
                    buildJsonObject {
                        t.forEach { (k, x) -> put(k, x) }
                        putJsonObject("navigationEndpoint") { putJsonObject("watchEndpoint") { put("videoId", v.id) } }
                    }
                })))
                add(colonne(JsonObject(mapOf("runs" to JsonArray(details)))))
            }
            putJsonObject("playlistItemData") { put("videoId", v.id) }
        }
    }

    /** The thumbnails of a result, smallest first: the album's cover for a track, the video's frame otherwise. */
    private fun vignettes(v: Video): List<Pair<String, Pair<Int, Int>>> {
        val seed = v.groupe?.let { graineGroupe(it) }
        return if (v.type == Type.ATV && seed != null) listOf(60, 120).map { "https://lh3.googleusercontent.com/pochette-$seed=w$it-h$it-l90-rj" to (it to it) }
        else listOf("https://i.ytimg.com/vi/${v.id}/sddefault.jpg" to (400 to 225), "https://i.ytimg.com/vi/${v.id}/hqdefault.jpg" to (544 to 306))
    }

    /** The seed of a release group's cover: its first release, as the Cover Art Archive's stand-in draws it. */
    fun graineGroupe(g: Catalogue.Groupe): String? = Catalogue.parutionsDu(g).firstOrNull()?.id

    // ---- oEmbed ----

    private fun oembed(r: Requete): Reponse {
        val url = r.param("url") ?: return Reponse.texte("Bad Request", code = 400)
        // Only JSON is served here, whereas YouTube's oEmbed also answers format=xml.
        if ((r.param("format") ?: "json") != "json") return Reponse.texte("Not Implemented", code = 501)
        val id = idVideo(url) ?: return Reponse.texte("Bad Request", code = 400)
        val v = CatalogueYouTube.video(id) ?: return Reponse.texte("Not Found", "text/html; charset=utf-8", 404)
        val auteur = v.chaine
        return Reponse.json(buildJsonObject {
            put("title", v.titre)
            put("author_name", auteur)
            // The handle is made from the channel name with every character outside A-Z, a-z and
            // 0-9 removed, whereas YouTube gives the channel's own address.
            put("author_url", "https://www.youtube.com/@" + auteur.replace(Regex("[^A-Za-z0-9]"), ""))
            put("type", "video")
            put("height", 113)
            put("width", 200)
            put("version", "1.0")
            put("provider_name", "YouTube")
            put("provider_url", "https://www.youtube.com/")
            put("thumbnail_height", 360)
            put("thumbnail_width", 480)
            put("thumbnail_url", "https://i.ytimg.com/vi/${v.id}/hqdefault.jpg")
            put("html", "<iframe width=\"200\" height=\"113\" src=\"https://www.youtube.com/embed/${v.id}?feature=oembed\" frameborder=\"0\" allowfullscreen title=\"${v.titre.replace("\"", "&quot;")}\"></iframe>")
        }.toString())
    }

    /** The video id of a watch?v=, youtu.be/ or /shorts/ address. */
    private fun idVideo(url: String): String? {
        val u = runCatching { URI(url) }.getOrNull() ?: return null
        val hote = u.host?.lowercase() ?: return null
        val id = when {
            hote == "youtu.be" -> u.path.orEmpty().removePrefix("/").substringBefore('/')
            hote.endsWith("youtube.com") && u.path == "/watch" -> u.rawQuery.orEmpty().split('&')
                .firstOrNull { it.startsWith("v=") }?.removePrefix("v=")?.let { URLDecoder.decode(it, "UTF-8") }
            hote.endsWith("youtube.com") && u.path.orEmpty().startsWith("/shorts/") -> u.path.removePrefix("/shorts/")
            else -> null
        }
        return id?.takeIf { Regex("[A-Za-z0-9_-]{11}").matches(it) }
    }

    // ---- pictures ----

    private val TAILLES = mapOf(
        "default" to (120 to 90), "mqdefault" to (320 to 180), "hqdefault" to (480 to 360),
        "sddefault" to (640 to 480), "maxresdefault" to (1280 to 720),
    )

    private val faites = ConcurrentHashMap<String, ByteArray>()

    /** i.ytimg.com/vi/{id}/{size}.jpg: the frame of the video (4:3 sizes letterboxed, as YouTube makes them). */
    private fun vignette(r: Requete): Reponse? {
        // A /vi_webp/ or .webp path gets the same JPEG bytes typed image/jpeg, whereas i.ytimg.com
        // serves WebP there.
        val (id, nom) = Regex("""^/vi(?:_webp)?/([A-Za-z0-9_-]{11})/([a-z]+)\.(?:jpg|webp)$""").matchEntire(r.chemin)?.destructured ?: return null
        val v = CatalogueYouTube.video(id) ?: return null
        // Only these five names are known, and the pattern above already refuses digits, so
        // numbered frames such as 0.jpg, which i.ytimg.com serves, give 404 here.
        val (l, h) = TAILLES[nom] ?: return null
        // an art track is made from a still picture: YouTube keeps no full-size frame of it
        if (nom == "maxresdefault" && v.type == Type.ATV) return null
        val octets = faites.getOrPut("$id/$nom") {
            val image = BufferedImage(l, h, BufferedImage.TYPE_INT_RGB)
            val g = image.createGraphics()
            g.color = Color.BLACK
            g.fillRect(0, 0, l, h)
            // the 16:9 picture inside the frame
            val h169 = minOf(h, l * 9 / 16)
            val haut = (h - h169) / 2
            val seed = v.groupe?.let { graineGroupe(it) }
            if (v.type == Type.ATV && seed != null) {
                val cover = ImageIO.read(ByteArrayInputStream(ImagesFactices.jpeg(seed, h169)))
                g.drawImage(cover, (l - h169) / 2, haut, null)
            } else {
                val c = Color.getHSBColor((v.id.hashCode() and 0xFFFF) / 65536f, 0.6f, 0.7f)
                g.color = c
                g.fillRect(0, haut, l, h169)
                g.color = c.brighter()
                g.fillOval(l / 3, haut + h169 / 4, l / 3, h169 / 2)
            }
            g.dispose()
            ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
        }
        return Reponse(200, octets, "image/jpeg")
    }

    /** lh3.googleusercontent.com/pochette-{seed}=w{n}-h{n}… (or =s{n}): a track's square cover at that size. */
    private fun pochette(r: Requete): Reponse? {
        val m = Regex("""^/pochette-([0-9a-f-]{36})(?:=(.*))?$""").matchEntire(r.chemin) ?: return null
        val (seed, suffixe) = m.destructured
        val cote = Regex("""(?:^|-)(?:w|s)(\d+)""").find(suffixe)?.groupValues?.get(1)?.toIntOrNull() ?: 512
        return ImagesFactices.reponse(seed, cote.coerceIn(16, 2048))
    }
}

