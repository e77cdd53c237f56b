package fr.talraria.acemymusic.coeur

import java.net.URI
import java.net.URLEncoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Sources « libres de droits » : API Jamendo, pages de morceau (Bandcamp,
 * SoundCloud, FMA, NCS, Jamendo) lues par leurs métadonnées `<meta>`, et
 * candidats YouTube. Pur JVM.
 *
 * Les pochettes y sont **optionnelles** : `vignette(artiste, titre)` fournit
 * une pastille générée quand on n'a pas mieux (cf. [images]).
 */
object SourcesLibres {

    /** Point d'entrée des pistes de l'API Jamendo. */
    const val API_JAMENDO = "https://api.jamendo.com/v3.0/tracks/"

    /**
     * Recherche Jamendo au format JSON : cinq pistes avec leurs licences ;
     * l'artiste n'est filtré que s'il est renseigné.
     */
    fun urlJamendo(cle: String, artiste: String, titre: String): String =
        "$API_JAMENDO?client_id=${enc(cle)}&format=json&limit=5&include=licenses&imagesize=600" +
            (if (artiste.isNotBlank()) "&artist_name=${enc(artiste)}" else "") +
            "&namesearch=${enc(titre)}"

    /** Seuil de ressemblance sous lequel on préfère rester sans source. */
    const val SEUIL = 0.72

    /**
     * Form encoding turns spaces into '+', which is valid inside a query string.
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    /**
     * Ressemblance pondérée (titre 60 %, artiste 40 %) arrondie au millième ;
     * un artiste demandé vide compte pour moitié.
     */
    fun ressemblance(artiste: String, titre: String, rArtiste: String, rTitre: String): Double {
        val scoreTitre = ScoreTags.similarite(titre, rTitre) ?: 0.0
        val scoreArtiste = if (artiste.isBlank()) 0.5 else ScoreTags.similarite(artiste, rArtiste) ?: 0.0
        // A title at 0.9 and an artist at 0.5 give 0.54 + 0.2 = 0.74, which passes SEUIL (0.72).
        // With a blank requested artist, the title alone must score about 0.867 to pass.
        return Math.round((scoreTitre * 0.6 + scoreArtiste * 0.4) * 1000) / 1000.0
    }

    /** Libellé lisible d'une URL de licence Creative Commons, ou null. */
    fun licenceCc(url: String?): String? {
        // For example, ".../licenses/by-sa/4.0/" gives "CC BY-SA 4.0", and without a version it
        // gives "CC BY-SA".
        val m = CC.find(url.orEmpty()) ?: return null
        // Any publicdomain path maps to CC0, whatever its code.
        if (m.groupValues[1].lowercase() == "publicdomain") return "CC0"
        val code = m.groupValues[2].uppercase()
        val version = m.groupValues[3]
        return "CC $code${if (version.isNotEmpty()) " $version" else ""}"
    }

    private val CC = Regex(
        """creativecommons\.org/(licenses|publicdomain)/([a-z-]+)(?:/(\d\.\d))?""", RegexOption.IGNORE_CASE,
    )

    /**
     * This takes the first datePublished anywhere in the page, limited to years 1900 to 2099.
     */
    private val PUBLIE = Regex(""""datePublished"\s*:\s*"((?:19|20)\d\d)""")
    private val ANNEE = Regex("""^((?:19|20)\d\d)""")

    /** Réponse de api.jamendo.com v3 ; candidats triés par ressemblance. */
    fun lireJamendo(texte: String?, artiste: String, titre: String): List<ResultatLibre> {
        // Null or unparsable text yields an empty list.
        val racine = analyser(texte.orEmpty())?.objet() ?: return emptyList()
        val resultats = (racine["results"] as? JsonArray).orEmpty()
        return resultats.filterIsInstance<JsonObject>().mapNotNull { pisteJ ->
            val pisteTitre = pisteJ.texte("name")?.trim().orEmpty()
            val pisteArtiste = pisteJ.texte("artist_name")?.trim().orEmpty()
            // Tracks with no name are dropped, since nothing could be scored.
            if (pisteTitre.isEmpty()) return@mapNotNull null
            ResultatLibre(
                source = SourceLibre.JAMENDO,
                licence = licenceCc(pisteJ.texte("license_ccurl")) ?: "Jamendo",
                page = Adresses.httpsPublique(pisteJ.texte("shareurl")),
                annee = pisteJ.texte("releasedate")?.let { ANNEE.find(it)?.groupValues?.get(1)?.toInt() },
                pochette = Adresses.httpsPublique(pisteJ.texte("image") ?: pisteJ.texte("album_image")),
                score = ressemblance(artiste, titre, pisteArtiste, pisteTitre),
                artiste = pisteArtiste, titre = pisteTitre,
            )
        }.sortedByDescending { it.score }
    }

    /**
     * Hôtes dont on lit les pages de morceau. On écarte les pages de
     * recherche, de boutique et de compte.
     */
    val HOTES_PAGE = setOf("bandcamp.com", "soundcloud.com", "freemusicarchive.org", "ncs.io", "jamendo.com")
    val CHEMINS_INTERDITS = setOf(
        "search", "api", "stream", "tools", "checkout", "download_check",
        "cart", "you", "upload", "settings", "messages",
    )

    private val ADRESSE = Regex("""https?://[^\s"'<>()\[\]]+""", RegexOption.IGNORE_CASE)

    /** Liens de page de morceau parmi ceux listés par une recherche web. */
    fun liensPage(vararg textes: String?): List<String> =
        textes.flatMap { ADRESSE.findAll(it.orEmpty()).map { m -> m.value } }
            .mapNotNull { brut ->
                if ('?' in brut) return@mapNotNull null        // liens avec paramètres
                // The fragment is dropped, and so is sentence punctuation picked up from the
                // surrounding prose.
                val lien = brut.substringBefore('#').trimEnd('.', ',', ';')
                val segment = lien.substringAfter("://").substringAfter('/', "")
                    .substringBefore('/').lowercase()
                if (segment in CHEMINS_INTERDITS) return@mapNotNull null
                // The link is upgraded to https before the host is parsed, so the later check sees
                // the final URL.
                val url = if (lien.startsWith("http://", true)) "https://" + lien.substring(7) else lien
                val hote = runCatching { URI(url).host?.lowercase() }.getOrNull()
                    ?: return@mapNotNull null
                // The leading dot in the suffix check lets subdomains such as x.bandcamp.com
                // match, but not notbandcamp.com.
                HOTES_PAGE.firstOrNull { hote == it || hote.endsWith(".$it") }
                    ?: return@mapNotNull null
                if (url.count { it == '/' } < 3) return@mapNotNull null     // page de profil ou d'artiste
                Adresses.httpsPublique(url)
            }.distinct()

    private val META = Regex("""<meta\s+[^>]*>""", RegexOption.IGNORE_CASE)
    private val ATTR = Regex("""(property|name|content)\s*=\s*"([^"]*)"""", RegexOption.IGNORE_CASE)

    /** Les balises `<meta>` d'une page HTML, indexées par `property` ou `name`. */
    fun metas(html: String): Map<String, String> {
        val table = HashMap<String, String>()
        for (balise in META.findAll(html)) {
            val attrs = ATTR.findAll(balise.value)
                .associate { it.groupValues[1].lowercase() to it.groupValues[2] }
            // Keys are lowercased, so "OG:Title" and "og:title" collide and the first non-empty
            // value wins.
            val cle = (attrs["property"] ?: attrs["name"])?.lowercase() ?: continue
            val valeur = attrs["content"]?.let(::decoderEntites)?.trim() ?: continue
            // Empty contents are skipped, so a later tag with the same key can still supply a
            // value.
            if (valeur.isNotEmpty()) table.putIfAbsent(cle, valeur)
        }
        return table
    }

    /** Décode les quelques entités HTML courantes des attributs. */
    private fun decoderEntites(s: String): String =
        s.replace("&quot;", "\"")
            .replace("&#39;", "'")
            .replace("&#x27;", "'")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&amp;", "&")

    /**
     * Titre, artiste et licence extraits des métadonnées d'une page.
     *
     * Pas de og:title ni de twitter:title ⇒ pas de source.
     */
    fun lirePage(url: String, html: String?, artiste: String, titre: String): ResultatLibre? {
        if (html.isNullOrEmpty()) return null
        val meta = metas(html)
        val sujet = (meta["og:title"] ?: meta["twitter:title"]) ?: return null
        val segments = runCatching { URI(url).host?.lowercase() }.getOrNull().orEmpty()
        // L'artiste vient de music:musician (s'il n'est pas un lien), sinon de
        // og:site_name sur Bandcamp ; un titre "Titre, by Artiste" l'emporte ;
        // sur SoundCloud on se replie sur soundcloud:user, puis sur l'artiste demandé.
        var nomTitre = sujet
        // A musician value that is a link is ignored, and og:site_name only counts as the artist
        // on Bandcamp hosts.
        var nomArtiste = meta["music:musician"]?.takeIf { !it.startsWith("http") }
            ?: meta["og:site_name"]?.takeIf { segments.endsWith("bandcamp.com") }.orEmpty()
        // A "Title, by Artist" subject overrides both names. The lazy match splits at the first ",
        // by ", so "A, by B, by C" gives "A" and "B, by C".
        OG_PAR.find(sujet)?.let {
            nomTitre = it.groupValues[1]
            nomArtiste = it.groupValues[2]
        }
        if (nomArtiste.isEmpty() && segments.endsWith("soundcloud.com")) {
            // soundcloud:user holds a profile address, and only its last path segment is kept.
            nomArtiste = meta["soundcloud:user"]?.substringAfterLast('/').orEmpty()
        }
        if (nomArtiste.isEmpty()) nomArtiste = artiste
        val tags = LibresDeDroits.nettoyer(LibresDeDroits.Tags(nomTitre, nomArtiste))
        val licence = licenceCc(html)
            ?: LibresDeDroits.licenceUrl(url)
            ?: LibresDeDroits.licenceDuTexte(html.take(200_000))
        val artisteDemande = tags.artiste.ifEmpty { nomArtiste }
        val titreDemande = tags.titre.ifEmpty { nomTitre }
        return ResultatLibre(
            source = SourceLibre.PAGE,
            artiste = tags.artiste.ifEmpty { nomArtiste },
            titre = tags.titre.ifEmpty { nomTitre },
            licence = licence,
            // og:url seulement s'il est une adresse https publique, sinon la page elle-même.
            page = Adresses.httpsPublique(meta["og:url"]) ?: url,
            annee = PUBLIE.find(html)?.groupValues?.get(1)?.toInt(),
            pochette = Adresses.httpsPublique(meta["og:image"]),
            score = ressemblance(artiste, titre, artisteDemande, titreDemande),
        )
    }

    /** `<titre>, by <artiste>` dans un og:title. */
    private val OG_PAR = Regex("""^(.+?), by (.+)$""")

    /**
     * Le candidat YouTube le plus ressemblant, s'il atteint le seuil, en
     * entrée sans licence affirmée.
     */
    fun depuisYouTube(candidats: List<CandidatYouTube>, artiste: String, titre: String): ResultatLibre? {
        val meilleur = candidats
            .map { it to ressemblance(artiste, titre, it.artiste, it.titre) }
            .filter { it.second >= SEUIL }
            .maxByOrNull { it.second } ?: return null
        val (candidat, score) = meilleur
        return ResultatLibre(
            source = SourceLibre.YOUTUBE,
            licence = null,   // licence inconnue
            artiste = candidat.artiste,
            titre = candidat.titre,
            page = "https://www.youtube.com/watch?v=${candidat.videoId}",
            annee = null,
            pochette = candidat.pochette,
            videoId = candidat.videoId,
            score = score,
        )
    }

    /**
     * La source retenue parmi celles qui atteignent le seuil (ou lues sur une
     * page) : la première dans l'ordre de [SourceLibre], puis la plus
     * ressemblante. Null = aucune ne convient.
     */
    fun retenir(resultats: List<ResultatLibre>): ResultatLibre? =
        resultats.filter { it.score >= SEUIL || it.source == SourceLibre.PAGE }
            .sortedWith(compareBy({ it.source.ordinal }, { -it.score }))
            .firstOrNull()

    /**
     * Les images d'un candidat libre, de la meilleure à la plus modeste. Une
     * pochette YouTube n'est retenue que si sa version carrée existe.
     */
    fun images(r: ResultatLibre?): List<Pair<Image, String>> = buildList {
        if (r == null) return@buildList
        val pochette = r.pochette
        // A non-YouTube cover is kept as is when no square version is found, but a YouTube cover
        // is dropped in that case.
        if (pochette != null && (r.source != SourceLibre.YOUTUBE || PochetteYouTube.carree(pochette) != null)) {
            add(Image.POCHETTE_SOURCE to (PochetteYouTube.carree(pochette) ?: pochette))
        }
        // The id is checked against ID_VIDEO before it goes into the URL. maxresdefault comes
        // first, with hqdefault as the fallback.
        r.videoId?.takeIf { YouTubeMusic.ID_VIDEO.matches(it) }?.let { id ->
            add(Image.VIGNETTE_YOUTUBE to "https://i.ytimg.com/vi/$id/maxresdefault.jpg")
            add(Image.VIGNETTE_YOUTUBE to "https://i.ytimg.com/vi/$id/hqdefault.jpg")
        }
        r.avatar?.let { add(Image.AVATAR to it) }
    }

    data class Vignette(val teinte: Int, val initiales: String)

    enum class Image { POCHETTE_SOURCE, VIGNETTE_YOUTUBE, AVATAR, GENEREE }

    /**
     * La pastille de repli : teinte déterministe tirée du nom normalisé
     * (artiste, sinon titre) et initiales.
     */
    fun vignette(artiste: String, titre: String): Vignette {
        val base = LibresDeDroits.normaliser(artiste.ifBlank { titre })
        // The mask keeps the running hash non-negative after overflow, so the hue always falls in
        // 0..359. For example, "ab" gives 97*31+98 = 3105, and 3105 % 360 = 225.
        val teinte = base.fold(0) { acc, c -> (acc * 31 + c.code) and 0x7fffffff } % 360
        val mots = base.split(' ').filter { it.isNotEmpty() }
        val initiales = when {
            // Takes the first letter of each of the first two words; a single word gives up to two
            // letters, and an empty name gives "?".
            mots.size >= 2 -> "${mots[0][0]}${mots[1][0]}"
            mots.size == 1 -> mots[0].take(2)
            else -> "?"
        }.uppercase()
        return Vignette(teinte, initiales)
    }
}
