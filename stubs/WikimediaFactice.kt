// Stand-in, not the app's code: Wikidata's API (https://www.wikidata.org/w/api.php: search by statement,
// wbgetentities) and Wikipédia's page summaries (https://fr.wikipedia.org and en.wikipedia.org,
// /api/rest_v1/page/summary/…), answering from the items and pages of the catalogue of stubs/.
package stubs

import java.net.URLEncoder
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Routes by Host to Wikidata's search and wbgetentities or to a Wikipédia page summary, answering
 * from Catalogue with fewer fields than the real APIs give.
 */
object WikimediaFactice : ServiceFactice {
    override val hotes = setOf("www.wikidata.org", "fr.wikipedia.org", "en.wikipedia.org")

    override fun repondre(r: Requete): Reponse? =
        if (r.hote == "www.wikidata.org") wikidata(r) else wikipedia(r, r.hote.substringBefore('.'))

    private fun wikidata(r: Requete): Reponse? {
        if (r.chemin != "/w/api.php") return null
        return when {
            r.param("action") == "query" && r.param("list") == "search" -> {
                val texte = r.param("srsearch").orEmpty()
                // haswbstatement:P435=<mbid>; other words search the labels
                val enonce = Regex("""haswbstatement:(P\d+)=(\S+)""").find(texte)?.destructured
                val trouves = Catalogue.elements.filter { e ->
                    if (enonce != null) e.proprietes[enonce.component1()] == enonce.component2()
                    else texte.isNotBlank() && Catalogue.normaliser(e.libelle).contains(Catalogue.normaliser(texte))
                }.take(r.param("srlimit")?.toIntOrNull() ?: 10)
                Reponse.json(buildJsonObject {
                    put("batchcomplete", "")
                    putJsonObject("query") {
                        // totalhits counts only the hits left after srlimit, whereas Wikidata
                        // counts every match.
                        putJsonObject("searchinfo") { put("totalhits", trouves.size) }
                        putJsonArray("search") {
                            trouves.forEach { e -> addJsonObject { put("ns", 0); put("title", e.qid); put("snippet", e.libelle) } }
                        }
                    }
                }.toString())
            }
            r.param("action") == "wbgetentities" -> {
                val sites = r.param("sitefilter")?.split('|')?.toSet()
                Reponse.json(buildJsonObject {
                    putJsonObject("entities") {
                        r.param("ids").orEmpty().split('|').filter { it.isNotEmpty() }.forEach { qid ->
                            val e = Catalogue.element(qid)
                            putJsonObject(qid) {
                                put("id", qid)
                                if (e == null) put("missing", "") else {
                                    put("type", "item")
                                    putJsonObject("labels") {
                                        // Both labels carry the same text and any languages
                                        // parameter is ignored, unlike Wikidata, which returns the
                                        // label of each requested language.
                                        listOf("fr", "en").forEach { l -> putJsonObject(l) { put("language", l); put("value", e.libelle) } }
                                    }
                                    putJsonObject("sitelinks") {
                                        e.articles.forEach { (langue, titre) ->
                                            val site = "${langue}wiki"
                                            if (sites == null || site in sites) putJsonObject(site) {
                                                put("site", site); put("title", titre); putJsonArray("badges") {}
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    put("success", 1)
                }.toString())
            }
            else -> null
        }
    }

    private fun wikipedia(r: Requete, langue: String): Reponse? {
        val prefixe = "/api/rest_v1/page/summary/"
        if (!r.chemin.startsWith(prefixe)) return null
        val titre = r.cheminDecode.removePrefix(prefixe)
        val page = Catalogue.page(langue, titre)
            ?: return Reponse.json(buildJsonObject {
                put("type", "https://mediawiki.org/wiki/HyperSwitch/errors/not_found")
                put("title", "Not found.")
                put("detail", "Page or revision not found.")
                put("status", 404)
            }.toString(), 404)
        val adresse = "https://$langue.wikipedia.org/wiki/" +
            URLEncoder.encode(page.titre.replace(' ', '_'), "UTF-8").replace("+", "%20")
        return Reponse.json(buildJsonObject {
            put("type", "standard")
            put("title", page.titre)
            put("displaytitle", page.titre)
            put("lang", langue)
            put("dir", "ltr")
            put("description", page.description)
            put("extract", page.extrait)
            put("extract_html", "<p>${page.extrait}</p>")
            putJsonObject("content_urls") {
                putJsonObject("desktop") { put("page", adresse) }
                putJsonObject("mobile") { put("page", adresse.replace("wikipedia.org", "m.wikipedia.org")) }
            }
        }.toString())
    }
}
