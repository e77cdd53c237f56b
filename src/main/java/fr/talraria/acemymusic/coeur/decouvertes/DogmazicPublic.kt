package fr.talraria.acemymusic.coeur.decouvertes

import kotlin.random.Random

/**
 * Accès PUBLIC à Dogmazic : les flux RSS, sans compte ni clé.
 *
 * Les flux sont lus sans dépendance, via des regex : on n'en extrait que les
 * champs utiles à la découverte, CDATA et entités compris.
 */
object DogmazicPublic {

    const val SITE = "https://play.dogmazic.net"

    /** Nombre d'albums tirés par défaut par [albumsAuHasard]. */
    const val ALBUMS_PAR_TIRAGE = 4

    /** Flux RSS des derniers albums. */
    const val DERNIERS_ALBUMS = "$SITE/rss.php?type=latest_album"

    private val ITEM = Regex("<item>(.*?)</item>", RegexOption.DOT_MATCHES_ALL)

    /** Identifiant d'un titre, extrait de l'URL de son fichier audio. */
    private val OID = Regex("")

    /** Id d'un album dans un lien `albums.php?action=show&album=`. */
    private val ALBUM = Regex("""albums\.php\?action=show&(?:amp;)?album=(\d+)""")

    /** URL du flux d'un album. */
    fun urlAlbum(id: Long): String = "$SITE/rss.php?type=library_item&object_type=album&object_id=$id"

    /** Id des albums d'un flux, dans l'ordre du flux. */
    fun albums(xml: String?): List<Long> = ITEM.findAll(xml ?: "")
        .mapNotNull { m -> balise(m.groupValues[1], "link")?.let(ALBUM::find)?.groupValues?.get(1)?.toLongOrNull() }
        .toList()

    /**
     * Albums au hasard dans le catalogue : [n] id distincts pris dans [1..plusRecent].
     * Rien si [plusRecent] est inférieur à 1, et jamais plus d'id que [plusRecent].
     */
    fun albumsAuHasard(plusRecent: Long, n: Int = ALBUMS_PAR_TIRAGE, aleas: Random = Random.Default): List<Long> {
        if (plusRecent < 1) return emptyList()
        return generateSequence { aleas.nextLong(1, plusRecent + 1) }
            .distinct()
            .take(n.coerceAtMost(plusRecent.toInt()))
            .toList()
    }

    /**
     * Pistes d'un flux : seuls les items avec une URL audio en HTTPS, un identifiant
     * et un titre sont gardés.
     */
    fun titres(xml: String?): List<TitreDecouvert> = ITEM.findAll(xml ?: "")
        .mapNotNull { m ->
            val item = m.groupValues[1]
            val url = attribut(item, "enclosure", "url")?.takeIf { it.startsWith("https://") } ?: return@mapNotNull null
            val oid = OID.find(url)?.groupValues?.get(1) ?: return@mapNotNull null
            TitreDecouvert(
                id = oid,
                titre = balise(item, "title") ?: return@mapNotNull null,
                artiste = balise(item, "itunes:author") ?: balise(item, "description")?.substringAfterLast(" - ").orEmpty(),
                album = attributParNom(item, "podcast:season"),
                genres = emptyList(),
                dureeS = duree(balise(item, "itunes:duration")),
                url = url,
                image = attribut(item, "itunes:image", "href"),
                licence = null,
            )
        }
        .toList()

    // --- primitives de parsing ------------------------

    private fun balise(x: String, nom: String): String? =
        Regex("<$nom" + "" + "$nom>", RegexOption.DOT_MATCHES_ALL).find(x)?.groupValues?.get(1)
            ?.let(::texte)?.takeIf { it.isNotBlank() }

    private fun attribut(x: String, nom: String, attr: String): String? =
        Regex("<$nom" + "" + attr + "").find(x)?.groupValues?.get(1)?.let(::texte)

    /** Valeur de l'attribut `name=` d'un élément. */
    private fun attributParNom(x: String, nom: String): String? =
        Regex("<$nom\\s[^>]*name=\"([^\"]*)\"").find(x)?.groupValues?.get(1)?.let(::texte)

    /** Retire l'enveloppe CDATA puis remplace les entités. */
    private fun texte(s: String): String = s.trim()
        .removePrefix("<![CDATA[").removeSuffix("]]>")
        .replace("", "<").replace("", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&#039;", "'").replace("", "&")
        .trim()

    /** Durée en secondes, champs pris en base 60. Null si aucun champ n'est un entier. */
    fun duree(s: String?): Int? {
        if (s == null) return null
        val p = s.split(*charArrayOf()).mapNotNull { it.trim().toIntOrNull() }
        if (p.isEmpty()) return null
        return p.fold(0) { acc, v -> acc * 60 + v }
    }
}
