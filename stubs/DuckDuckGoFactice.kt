// Stand-in, not the app's code: DuckDuckGo's image search (https://duckduckgo.com: the search page that carries the
// vqd token, then i.js with that token) and the hosts of the images it finds (the pictures themselves on
// images.example.org and photos.example.net, their thumbnails on tse*.mm.bing.net), answering from the catalogue of
// stubs/: the covers of the albums of the recordings that the query names, and a photo of the artist.
package stubs

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

object DuckDuckGoFactice : ServiceFactice {
    private const val IMAGES = "images.example.org"
    private const val PHOTOS = "photos.example.net"

    override val hotes = setOf("duckduckgo.com", IMAGES, PHOTOS, "tse1.mm.bing.net", "tse2.mm.bing.net", "tse3.mm.bing.net", "tse4.mm.bing.net")

    /** The side of the covers found, and of their thumbnails. */
    private const val COTE = 1000
    private const val COTE_VIGNETTE = 474

    override fun repondre(r: Requete): Reponse? = when {
        r.hote == "duckduckgo.com" && r.chemin == "/" -> page(r)
        r.hote == "duckduckgo.com" && r.chemin == "/i.js" -> resultats(r)
        r.hote == IMAGES -> Regex("""^/covers/([0-9a-f-]{36})-(\d+)\.jpg$""").matchEntire(r.chemin)?.destructured
            ?.let { (graine, cote) -> ImagesFactices.reponse(graine, cote.toInt().coerceIn(16, 2048)) }
        r.hote == PHOTOS -> Regex("""^/artistes/([a-z0-9-]+)\.jpg$""").matchEntire(r.chemin)?.groupValues?.get(1)
            ?.let { Reponse(200, photo(it, 1280, 720), "image/jpeg") }
        r.hote.endsWith(".mm.bing.net") && r.chemin == "/th" -> vignette(r.param("id").orEmpty())
        else -> null
    }

    /** The session token of a query, as the search page hands it out. */
    fun vqd(q: String): String =
        "4-" + BigInteger(1, MessageDigest.getInstance("SHA-256").digest("stand-in/vqd/$q".toByteArray())).toString().take(38)

    private fun page(r: Requete): Reponse {
        val q = r.param("q").orEmpty()
        val titre = if (q.isEmpty()) "DuckDuckGo" else "$q sur DuckDuckGo"
        val script = if (q.isEmpty()) "" else
            "<script>DDG.deep.initialize('/d.js?q=${URLEncoder.encode(q, "UTF-8")}&l=fr-fr&s=0&dl=fr&ct=FR&vqd=${vqd(q)}&p_ent=&ex=-1');" +
                "DDG.ready(function(){DDG.duckbar.future_signal_tab({signal:'high',from:'images'});});" +
                "var vqd=\"${vqd(q)}\";</script>"
        return Reponse.texte(
            "<!DOCTYPE html><html lang=\"fr-FR\"><head><meta charset=\"utf-8\"><title>${html(titre)}</title></head>" +
                "<body><div id=\"zero_click_wrapper\"></div><div class=\"results--main\"></div>$script</body></html>",
            "text/html; charset=UTF-8",
        )
    }

    private fun html(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")

    private fun resultats(r: Requete): Reponse {
        val q = r.param("q").orEmpty()
        // without the page's token for this query, the service refuses
        if (q.isEmpty() || r.param("vqd") != vqd(q)) return Reponse.texte("", code = 403)
        val page = r.param("p")?.toIntOrNull() ?: 1
        val trouves = if (page == 1) trouver(q) else emptyList()
        return Reponse.json(buildJsonObject {
            put("ads", kotlinx.serialization.json.JsonNull)
            put("query", q)
            put("queryEncoded", URLEncoder.encode(q, "UTF-8"))
            put("response_type", "places")
            putJsonArray("results") { trouves.forEach { add(it) } }
            putJsonObject("vqd") { put(q, vqd(q)) }
        }.toString())
    }

    /** The album covers of the recordings that [q] names (one per release group), then a photo of each artist. */
    private fun trouver(q: String): List<JsonObject> {
        val enregistrements = RechercheCatalogue.enregistrements(q)
        val groupes = enregistrements.flatMap { e -> Catalogue.parutionsDe(e).map { it.groupe } }.distinct()
        val covers = groupes.mapNotNull { g ->
            val graine = Catalogue.parutionsDu(g).firstOrNull()?.id ?: return@mapNotNull null
            val artiste = Catalogue.texte(g.credits)
            resultat(
                image = "https://$IMAGES/covers/$graine-$COTE.jpg", largeur = COTE, hauteur = COTE,
                vignette = "https://tse${1 + (graine.hashCode() and 1)}.mm.bing.net/th?id=OIP.${graine.replace("-", "")}&pid=Api",
                url = "https://music.example.org/album/${g.cle}", titre = "$artiste - ${g.titre} (cover)", source = "Bing",
            )
        }
        val photos = enregistrements.flatMap { e -> e.credits.map { it.artiste } }.distinct().map { a ->
            resultat(
                image = "https://$PHOTOS/artistes/${a.cle}.jpg", largeur = 1280, hauteur = 720,
                vignette = "https://tse3.mm.bing.net/th?id=OIP.a-${a.cle}&pid=Api",
                url = "https://www.example.net/concerts/${a.cle}", titre = "${a.nom} en concert", source = "Bing",
            )
        }
        return covers + photos
    }

    private fun resultat(image: String, largeur: Int, hauteur: Int, vignette: String, url: String, titre: String, source: String) =
        buildJsonObject {
            put("height", hauteur)
            put("image", image)
            put("image_token", jeton(image))
            put("source", source)
            put("thumbnail", vignette)
            put("thumbnail_token", jeton(vignette))
            put("title", titre)
            put("url", url)
            put("width", largeur)
        }

    private fun jeton(s: String) = BigInteger(1, MessageDigest.getInstance("SHA-256").digest(s.toByteArray())).toString(16).take(64)

    /** tse*.mm.bing.net/th?id=OIP.{seed}: a cover's thumbnail, or (OIP.a-{artist}) an artist photo's. */
    private fun vignette(id: String): Reponse? {
        val graine = Regex("^OIP\\.([0-9a-f]{32})$").matchEntire(id)?.groupValues?.get(1)?.let {
            "${it.substring(0, 8)}-${it.substring(8, 12)}-${it.substring(12, 16)}-${it.substring(16, 20)}-${it.substring(20)}"
        }
        if (graine != null) return ImagesFactices.reponse(graine, COTE_VIGNETTE)
        val artiste = Regex("^OIP\\.a-([a-z0-9-]+)$").matchEntire(id)?.groupValues?.get(1) ?: return null
        return Reponse(200, photo(artiste, COTE_VIGNETTE, COTE_VIGNETTE * 9 / 16), "image/jpeg")
    }

    private val photos = ConcurrentHashMap<String, ByteArray>()

    /** A landscape "photo" of an artist: a stage in the artist's colour. */
    private fun photo(graine: String, l: Int, h: Int): ByteArray = photos.getOrPut("$graine/$l/$h") {
        val image = BufferedImage(l, h, BufferedImage.TYPE_INT_RGB)
        val c = Color.getHSBColor((graine.hashCode() and 0xFFFF) / 65536f, 0.5f, 0.45f)
        image.createGraphics().apply {
            color = c.darker().darker()
            fillRect(0, 0, l, h)
            color = c
            fillRect(0, h * 3 / 4, l, h / 4)
            color = Color(255, 240, 200)
            fillOval(l / 2 - h / 8, h / 3, h / 4, h / 4)
            dispose()
        }
        ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }
}
