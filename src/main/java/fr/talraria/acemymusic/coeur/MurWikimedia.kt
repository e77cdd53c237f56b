package fr.talraria.acemymusic.coeur

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Wikimedia : les formes d'URL des API Wikidata et Wikipédia, le tri des
 * relations MusicBrainz et la lecture des réponses.
 *
 * Tout est ici pur et déterministe : le transport est ailleurs, les réponses
 * se lisent à froid.
 */
object MurWikimedia {
    /** Le point d'entrée de l'API Wikidata. */
    const val URL_WIKIDATA = "https://www.wikidata.org/w/api.php"

    /** Priorité de langue, fr d'abord. */
    val LANGUES = listOf("fr", "en")

    /**
     * The first digit cannot be zero: "Q42" matches, "Q042" does not.
     */
    private val QID = Regex("""^Q[1-9][0-9]{0,11}$""")

    /** Les liens d'articles (fr, en) d'une entité Wikidata. */
    fun urlEntite(qid: String): String =
        "$URL_WIKIDATA?action=wbgetentities&ids=$qid&props=sitelinks" +
            "&sitefilter=frwiki%7Cenwiki&format=json&origin=*"

    /** Le détour : qui porte ce MBID comme claim P<propriete>. */
    fun urlRecherche(propriete: String, mbid: String): String =
        "$URL_WIKIDATA?action=query&list=search" +
            "&srsearch=${EncodageUrl.segment("haswbstatement:$propriete=$mbid")}" +
            "&srlimit=1&format=json&origin=*"

    /** Le résumé REST d'un article. */
    fun urlResume(langue: String, titre: String): String =
        "https://$langue.wikipedia.org/api/rest_v1/page/summary/${EncodageUrl.segment(titre.replace(" ", "_"))}"

    // --- Le tri des relations MusicBrainz ----------------------------------

    private val WIKIDATA = Regex("""^https?://www\.wikidata\.org/wiki/(Q[1-9][0-9]{0,11})$""")
    /**
     * Only fr and en hosts are accepted. The title excludes any query or fragment and is still
     * percent-encoded here.
     */
    private val WIKIPEDIA = Regex("""^https?://(fr|en)\.wikipedia\.org/wiki/([^?#]+)$""")

    /**
     * Le lien sûr d'une liste de relations (`url-rels`, champ `relations`), ou
     * null s'il n'y a rien de convenable.
     *
     * Ordre : un QID s'il y en a un, sinon l'article `fr` avant l'article `en`.
     * Jamais un lien libre : l'URL d'une relation peut être n'importe quoi.
     */
    fun depuisRelations(relations: JsonArray?): CibleWikimedia? {
        // The first valid wikidata relation wins, because later ones are ignored once qid is set.
        var qid: String? = null
        val articles = mutableMapOf<String, String>()
        val liens = (relations ?: return null).mapNotNull { it.objet() }
        for (rel in liens) {
            if (rel.chaine("target-type") != "url") continue
            val url = rel["url"]?.objet() ?: continue
            val resource = url.chaine("resource").orEmpty()
            val vers = WIKIDATA.matchEntire(resource)
            // The URL shape and the relation type must both agree. A Wikidata URL typed otherwise
            // is skipped.
            if (vers != null && rel.chaine("type") == "wikidata" && qid == null) {
                qid = vers.groupValues[1]
            }
            val wiki = WIKIPEDIA.matchEntire(resource)
            if (wiki != null && rel.chaine("type") == "wikipedia") {
                // putIfAbsent keeps the first article per language. The title is decoded and
                // underscores become spaces, so "Daft_Punk" becomes "Daft Punk".
                articles.putIfAbsent(wiki.groupValues[1], EncodageUrl.decoder(wiki.groupValues[2]).replace("_", " "))
            }
        }
        // A QID takes precedence over any article, even one listed earlier.
        if (qid != null) return CibleWikimedia(qid = qid)
        // LANGUES gives the order, so fr beats en when both exist.
        val langue = LANGUES.firstOrNull { articles.containsKey(it) } ?: return null
        return CibleWikimedia(langue = langue, titre = articles.getValue(langue))
    }

    // --- Relire la réponse ---------------------------------------------------

    /** Le QID du premier résultat d'une recherche, ou null. */
    fun qidRecherche(js: JsonObject?): String? {
        // A missing "query" or "search" gives an empty list. Only a title shaped like a QID is
        // accepted.
        val recherche = js?.get("query")?.objet()?.get("search")?.liste()
        return recherche.orEmpty().mapNotNull { it.objet() }
            .mapNotNull { it.chaine("title") }
            .firstOrNull { QID.matches(it) }
    }

    /** L'article d'une réponse d'entité dans la langue de priorité, ou null. */
    fun article(js: JsonObject?, qid: String): CibleWikimedia? {
        // Any missing level (entities, the QID or sitelinks) gives null.
        val sitelinks = js?.get("entities")?.objet()?.get(qid)?.objet()?.get("sitelinks")?.objet()
            ?: return null
        for (langue in LANGUES) {
            // Keys look like "frwiki". An empty title falls through to the next language.
            val titre = MurMusicBrainz.texte(sitelinks["${langue}wiki"]?.objet(), "title")
            if (titre.isNotEmpty()) return CibleWikimedia(langue = langue, titre = titre)
        }
        return null
    }

    /** Le résumé, ou null s'il est inutilisable. L'adresse doit désigner un
     *  article Wikipédia dans la langue demandée. Un texte trop long est coupé
     *  au dernier espace avant [RESUME_MAX] points de code. */
    fun resume(js: JsonObject?, langue: String, sujet: String): BlocWikipedia? {
        if (js == null || js.chaine("type") == "disambiguation") return null
        val texte = MurMusicBrainz.texte(js, "extract", 20_000)
        val url = js["content_urls"]?.objet()?.get("desktop")?.objet()?.let { it.chaine("page") }
        // The page URL must be on the requested language's Wikipédia host. Any other address drops
        // the whole summary.
        if (texte.isEmpty() || url == null || !url.startsWith("https://$langue.wikipedia.org/wiki/")) return null
        // Length is counted in code points, not chars, so a surrogate pair counts once. For 1 500
        // code points, the first 1 200 are cut back to the last space and " …" is appended.
        // Without a space, the whole prefix is kept.
        val extrait = if (texte.codePointCount(0, texte.length) > RESUME_MAX) with(MurMusicBrainz) { texte.prendre(RESUME_MAX) }.let { brut ->
            val coupe = brut.lastIndexOf(' ')
            (if (coupe >= 0) brut.substring(0, coupe) else brut) + " …"
        } else texte
        return BlocWikipedia(EtatBloc.OK, null, sujet, langue, MurMusicBrainz.texte(js, "title"), extrait, url)
    }

    /**
     * Les œuvres liées à une personne dans ses relations MusicBrainz, sans
     * [oeuvreExclue].
     */
    fun titresAuteur(js: JsonObject?, oeuvreExclue: String? = null): List<TitreMusicBrainz> =
        titresRelations(js, "work", MurMusicBrainz.ROLES_OEUVRE.keys, oeuvreExclue)

    /** Les enregistrements qu'une personne a produits, sans [recordingExclu]. */
    fun titresProducteur(js: JsonObject?, recordingExclu: String? = null): List<TitreMusicBrainz> =
        titresRelations(js, "recording", setOf("producer"), recordingExclu)

    /** Les relations de ces rôles vers [cible], dédoublonnées par titre
     *  normalisé ([CleTitre]), sans l'entrée [exclu]. Bornées à
     *  [TITRES_LIENS_MAX]. */
    private fun titresRelations(
        js: JsonObject?, cible: String, types: Set<String>, exclu: String?,
    ): List<TitreMusicBrainz> {
        val trouves = mutableListOf<TitreMusicBrainz>()
        val vus = mutableSetOf<String>()
        val relations = js?.get("relations")?.liste().orEmpty()
        for (rel in relations.mapNotNull { it.objet() }) {
            if (rel.chaine("target-type") != cible) continue
            // A missing type becomes "", which is never a role. Lowercasing lets "Producer" match
            // "producer".
            if ((rel.chaine("type") ?: "").lowercase() !in types) continue
            val entite = rel[cible]?.objet()
            val titre = MurMusicBrainz.texte(entite, "title", 200)
            val mbid = MurMusicBrainz.uuid(entite?.let { it.chaine("id") })
            val cle = CleTitre.normaliser(titre)
            // `||` short-circuits, so vus.add runs only for entries that pass every other check.
            // An excluded or untitled entry never claims a title key, and the first surviving
            // occurrence of a title wins.
            if (titre.isEmpty() || mbid == null || mbid == exclu ||
                cle.isEmpty() || !vus.add(cle)) continue
            trouves.add(TitreMusicBrainz(titre, mbid))
            // The loop stops at TITRES_LIENS_MAX, so later relations are never read.
            if (trouves.size >= TITRES_LIENS_MAX) break
        }
        return trouves
    }

    /** Le premier nom crédité avec un MBID sous l'une des [rubriques], dans
     *  l'ordre donné, avec sa rubrique. */
    fun premierCredit(c: CreditsPersonnes, rubriques: List<String>): Pair<Personne, String>? {
        // Rubric order is the priority. Within a rubric, the first person with an MBID is taken,
        // and names without one are skipped.
        for (rubrique in rubriques) {
            c.rubrique(rubrique).firstOrNull { it.mbid != null }?.let { return it to rubrique }
        }
        return null
    }

    /** Les liens d'une personne créditée : son nom, son MBID, sa rubrique et
     *  ses titres. */
    fun separer(p: Pair<Personne, String>, titres: List<TitreMusicBrainz>): LiensPersonne =
        LiensPersonne(p.first.nom, p.first.mbid!!, p.second, titres)

    /** Longueur maximale d'un résumé, en points de code. */
    const val RESUME_MAX = 1_200

    /** Nombre maximal de titres par liste. */
    const val TITRES_LIENS_MAX = 30

    /** Licence des textes Wikipédia repris. */
    const val LICENCE = "CC BY-SA 4.0"
    const val LICENCE_URL = "https://creativecommons.org/licenses/by-sa/4.0/deed.fr"
}
