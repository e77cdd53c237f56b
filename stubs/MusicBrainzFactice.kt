// Stand-in, not the app's code: the MusicBrainz web service (https://musicbrainz.org/ws/2/, JSON), answering from
// the catalogue of stubs/ (Catalogue.kt): searches of recordings, release groups and artists filtered by the Lucene
// query's fields, look-ups by id with the parts that inc= asks for, browses of releases by recording or release group.
package stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import stubs.Catalogue.Artiste
import stubs.Catalogue.Credit
import stubs.Catalogue.Enregistrement
import stubs.Catalogue.Groupe
import stubs.Catalogue.Lien
import stubs.Catalogue.Oeuvre
import stubs.Catalogue.Parution

/**
 * Routes each ws/2 path by its shape: an id after the entity gives a look-up, a query parameter
 * gives a search, and a bare release path gives a browse. Any other path, entity or unknown id
 * gives null.
 */
object MusicBrainzFactice : ServiceFactice {
    override val hotes = setOf("musicbrainz.org")

    private val CHEMIN = Regex("""^/ws/2/([a-z-]+)/?([^/]*)$""")

    override fun repondre(r: Requete): Reponse? {
        val m = CHEMIN.matchEntire(r.chemin) ?: return null
        val (entite, id) = m.destructured
        val inc = r.param("inc").orEmpty().split('+', ' ').filter { it.isNotEmpty() }.toSet()
        val requete = r.param("query")
        val json: JsonObject? = when {
            id.isNotEmpty() -> when (entite) {
                "recording" -> Catalogue.enregistrement(id)?.let { enregistrement(it, inc) }
                "release" -> Catalogue.parution(id)?.let { parution(it, inc) }
                "release-group" -> Catalogue.groupe(id)?.let { groupe(it, inc) }
                "work" -> Catalogue.oeuvre(id)?.let { oeuvre(it, inc) }
                "artist" -> Catalogue.artiste(id)?.let { artiste(it, inc) }
                else -> null
            }
            // Unlike MusicBrainz's Lucene search, which ranks fuzzy matches and honours OR and
            // NOT, these searches keep only the catalogue entries that pass every field the query
            // gives. OR and NOT are only dropped, so a field term written after NOT still has to
            // match.
            requete != null -> when (entite) {
                "recording" -> page(r, "recordings", chercherEnregistrements(requete)) { (e, score) -> enregistrementTrouve(e, score) }
                "release-group" -> page(r, "release-groups", chercherGroupes(requete)) { (g, score) -> groupeTrouve(g, score) }
                "artist" -> page(r, "artists", chercherArtistes(requete)) { (a, score) -> artisteTrouve(a, score) }
                else -> null
            }
            entite == "release" -> parcourirParutions(r, inc)
            else -> null
        }
        return json?.let { Reponse.json(it.toString()) }
    }

    // ---- the Lucene query: field:"phrase", field:word, dur:[a TO b] ----

    private fun termes(q: String, champ: String): List<String> =
        Regex("""(?<![\w-])$champ:(?:"((?:\\.|[^"\\])*)"|([^\s()"]+))""").findAll(q)
            .map { m -> (m.groupValues[1].ifEmpty { m.groupValues[2] }).replace(Regex("""\\(.)"""), "$1") }.toList()

    /** Words of the query outside any field, for a free-text query. */
    private fun libres(q: String): String =
        q.replace(Regex("""[\w-]+:(?:"(?:\\.|[^"\\])*"|\[[^]]*]|[^\s()"]+)"""), " ")
            .replace(Regex("""\b(AND|OR|NOT)\b"""), " ")

    private fun contientMots(texte: String, mots: String): Boolean {
        val t = " ${Catalogue.normaliser(texte)} "
        return Catalogue.normaliser(mots).split(' ').filter { it.isNotEmpty() }.all { t.contains(" $it ") }
    }

    /**
     * Scores here are only 100 or 95. A result gets 95 when an artist was asked for and the
     * credits matched it without an equal name. MusicBrainz instead computes a relevance for each
     * result.
     */
    private fun chercherEnregistrements(q: String): List<Pair<Enregistrement, Int>> {
        val artistes = termes(q, "artist") + termes(q, "artistname")
        val titres = termes(q, "recording")
        // Only a dur:[a TO b] range with digits at both ends is read. An open end such as * leaves
        // the length unfiltered, where Lucene would read it as unbounded.
        val duree = Regex("""dur:\[(\d+) TO (\d+)]""").find(q)?.destructured?.let { (a, b) -> a.toLong()..b.toLong() }
        val types = termes(q, "primarytype").map { it.lowercase() }
        val isrcs = termes(q, "isrc")
        val mots = libres(q)
        return Catalogue.enregistrementsTous.mapNotNull { e ->
            val titreExact = titres.isNotEmpty() && titres.all { Catalogue.normaliser(it) == Catalogue.normaliser(e.titre) }
            val artisteExact = artistes.any { Catalogue.normaliser(it) == Catalogue.normaliser(e.artiste) }
            when {
                titres.isNotEmpty() && !titreExact -> null
                artistes.isNotEmpty() && artistes.none { Catalogue.memeArtiste(it, e.credits) } -> null
                duree != null && e.dureeMs.toLong() !in duree -> null
                types.isNotEmpty() && Catalogue.parutionsDe(e).none { it.groupe.type.lowercase() in types } -> null
                isrcs.isNotEmpty() && isrcs.none { it.uppercase() in e.isrcs } -> null
                mots.isNotBlank() && !contientMots("${e.artiste} ${e.titre}", mots) -> null
                else -> e to if (artistes.isEmpty() || artisteExact) 100 else 95
            }
        }.sortedByDescending { it.second }
    }

    private fun chercherGroupes(q: String): List<Pair<Groupe, Int>> {
        val titres = termes(q, "releasegroup") + termes(q, "release")
        val artistes = termes(q, "artist") + termes(q, "artistname")
        val mots = libres(q)
        return Catalogue.groupes.filter { g ->
            titres.all { Catalogue.normaliser(it) == Catalogue.normaliser(g.titre) } &&
                (artistes.isEmpty() || artistes.any { Catalogue.memeArtiste(it, g.credits) }) &&
                (mots.isBlank() || contientMots("${Catalogue.texte(g.credits)} ${g.titre}", mots))
        }.map { it to 100 }
    }

    private fun chercherArtistes(q: String): List<Pair<Artiste, Int>> {
        val noms = termes(q, "artist") + termes(q, "artistname")
        val mots = libres(q)
        return Catalogue.artistes.mapNotNull { a ->
            val n = Catalogue.normaliser(a.nom)
            when {
                // Artist scores are fixed steps: 100 for an equal name and 90 for a name that
                // contains the asked one. They are not a computed relevance.
                noms.any { Catalogue.normaliser(it) == n } -> a to 100
                noms.any { n.contains(Catalogue.normaliser(it)) } -> a to 90
                noms.isEmpty() && mots.isNotBlank() && contientMots(a.nom, mots) -> a to 100
                else -> null
            }
        }.sortedByDescending { it.second }
    }

    private fun <T> page(r: Requete, cle: String, trouves: List<T>, forme: (T) -> JsonObject): JsonObject {
        val debut = r.param("offset")?.toIntOrNull() ?: 0
        // MusicBrainz caps limit at 100. Here any numeric limit is used as given, and a missing or
        // non-numeric one falls back to 25, the service's default.
        val n = r.param("limit")?.toIntOrNull() ?: 25
        return buildJsonObject {
            // The created value is fixed here. MusicBrainz stamps the time of the search.
            put("created", "2026-01-01T00:00:00.000Z")
            put("count", trouves.size)
            put("offset", debut)
            putJsonArray(cle) { trouves.drop(debut).take(n).forEach { add(forme(it)) } }
        }
    }

    // ---- browse: release?recording=… / release?release-group=… ----

    private fun parcourirParutions(r: Requete, inc: Set<String>): JsonObject? {
        val liste = r.param("recording")?.let { id -> Catalogue.enregistrement(id)?.let { Catalogue.parutionsDe(it) } ?: return null }
            ?: r.param("release-group")?.let { id -> Catalogue.groupe(id)?.let { Catalogue.parutionsDu(it) } ?: return null }
            ?: return null
        val statuts = r.param("status")?.split('|')?.map { it.lowercase() }
        val gardees = liste.filter { statuts == null || it.statut.lowercase() in statuts }
        val debut = r.param("offset")?.toIntOrNull() ?: 0
        val n = r.param("limit")?.toIntOrNull() ?: 25
        return buildJsonObject {
            put("release-count", gardees.size)
            put("release-offset", debut)
            putJsonArray("releases") { gardees.drop(debut).take(n).forEach { add(parution(it, inc)) } }
        }
    }

    // ---- shapes ----

    private fun credit(cs: List<Credit>): JsonArray = buildJsonArray {
        cs.forEach { c ->
            addJsonObject {
                put("name", c.nom)
                put("joinphrase", c.jointure)
                putJsonObject("artist") { artisteCourt(c.artiste) }
            }
        }
    }

    private fun JsonObjectBuilder.artisteCourt(a: Artiste) {
        put("id", a.id)
        put("name", a.nom)
        put("sort-name", a.triNom)
        put("type", a.type)
        put("disambiguation", "")
    }

    private fun JsonObjectBuilder.oeuvreCourte(o: Oeuvre) {
        put("id", o.id)
        put("title", o.titre)
        put("type", "Song")
        // Every work is typed Song here, whatever the work. MusicBrainz gives the work's own type.
        put("disambiguation", "")
    }

    private fun JsonObjectBuilder.enregistrementCourt(e: Enregistrement) {
        put("id", e.id)
        put("title", e.titre)
        put("length", e.dureeMs)
        put("disambiguation", e.desambiguisation)
        put("video", false)
    }

    private fun JsonObjectBuilder.groupeCourt(g: Groupe, avecCredit: Boolean) {
        put("id", g.id)
        put("title", g.titre)
        put("primary-type", g.type)
        putJsonArray("secondary-types") { g.secondaires.forEach { add(it) } }
        put("first-release-date", Catalogue.premiereDate(g) ?: "")
        put("disambiguation", "")
        if (avecCredit) put("artist-credit", credit(g.credits))
    }

    /**
     * Relations here always carry an empty attributes list. MusicBrainz fills it with the
     * relation's attributes, such as instruments.
     */
    private fun relationArtiste(type: String, a: Artiste, direction: String = "backward") = buildJsonObject {
        put("type", type)
        put("target-type", "artist")
        put("direction", direction)
        putJsonArray("attributes") {}
        putJsonObject("artist") { artisteCourt(a) }
    }

    private fun relationUrl(l: Lien) = buildJsonObject {
        put("type", l.type)
        put("target-type", "url")
        put("direction", "forward")
        putJsonObject("url") {
            put("id", Catalogue.id("url", l.url))
            put("resource", l.url)
        }
    }

    /** A work inside another entity's relations; with work-level-rels, its own relations of the asked kinds. */
    private fun oeuvreLiee(o: Oeuvre, inc: Set<String>) = buildJsonObject {
        oeuvreCourte(o)
        if ("work-level-rels" in inc) {
            putJsonArray("relations") {
                if ("artist-rels" in inc) o.roles.forEach { add(relationArtiste(it.type, it.artiste)) }
                if ("url-rels" in inc) o.liens.forEach { add(relationUrl(it)) }
            }
        }
    }

    private fun enregistrement(e: Enregistrement, inc: Set<String>) = buildJsonObject {
        enregistrementCourt(e)
        put("first-release-date", Catalogue.premiereDate(e) ?: "")
        if ("artist-credits" in inc) put("artist-credit", credit(e.credits))
        if ("isrcs" in inc) putJsonArray("isrcs") { e.isrcs.forEach { add(it) } }
        if ("genres" in inc) genres(e)
        if ("releases" in inc) putJsonArray("releases") {
            Catalogue.parutionsDe(e).forEach { p -> add(parutionDEnregistrement(p, e, inc)) }
        }
        if (inc.any { it.endsWith("-rels") }) putJsonArray("relations") {
            if ("artist-rels" in inc) e.roles.forEach { add(relationArtiste(it.type, it.artiste)) }
            if ("work-rels" in inc) e.oeuvre?.let { o ->
                addJsonObject {
                    put("type", "performance")
                    put("target-type", "work")
                    put("direction", "forward")
                    putJsonArray("attributes") {}
                    put("work", oeuvreLiee(o, inc))
                }
            }
        }
    }

    private fun JsonObjectBuilder.genres(e: Enregistrement) {
        // On MusicBrainz these counts are votes. Here they are made from list order, so genres
        // [rock, pop, indie] get counts 3, 2 and 1, and tags repeat the same values.
        putJsonArray("genres") { e.genres.forEachIndexed { i, g -> addJsonObject { put("name", g); put("count", e.genres.size - i) } } }
        putJsonArray("tags") { e.genres.forEachIndexed { i, g -> addJsonObject { put("name", g); put("count", e.genres.size - i) } } }
    }

    /**
     * A release as listed in a recording (a search result lists all its parts): with media, only the medium and track
     * of that recording.
     */
    private fun parutionDEnregistrement(p: Parution, e: Enregistrement, inc: Set<String>, recherche: Boolean = false) = buildJsonObject {
        parutionCourte(p)
        if ("artist-credits" in inc || recherche) put("artist-credit", credit(p.credits))
        if ("release-groups" in inc || recherche) putJsonObject("release-group") { groupeCourt(p.groupe, false) }
        put("track-count", p.media.sumOf { it.size })
        if ("media" in inc || recherche) putJsonArray("media") {
            p.media.forEachIndexed { d, pistes ->
                val positions = pistes.withIndex().filter { it.value == e }
                if (positions.isEmpty()) return@forEachIndexed
                addJsonObject {
                    put("position", d + 1)
                    put("format", p.format)
                    put("track-count", pistes.size)
                    put("track-offset", positions.first().index)
                    // a search result names the list "track", a look-up "tracks"
                    putJsonArray(if (recherche) "track" else "tracks") {
                        positions.forEach { (i, _) -> addJsonObject { piste(p, d, i, e, false) } }
                    }
                }
            }
        }
    }

    private fun JsonObjectBuilder.parutionCourte(p: Parution) {
        put("id", p.id)
        put("title", p.titre)
        put("status", p.statut)
        put("date", p.date)
        put("country", p.pays)
        put("disambiguation", "")
        // Quality is always normal here. On MusicBrainz it is set per release.
        put("quality", "normal")
        putJsonArray("release-events") {
            addJsonObject {
                put("date", p.date)
                // The area name here is the same country value as its ISO code. MusicBrainz gives
                // the area's own name.
                putJsonObject("area") { put("name", p.pays); putJsonArray("iso-3166-1-codes") { add(p.pays) } }
            }
        }
    }

    private fun JsonObjectBuilder.piste(p: Parution, d: Int, i: Int, e: Enregistrement, avecEnregistrement: Boolean, avecCredit: Boolean = false) {
        put("id", p.piste(d + 1, i + 1))
        put("position", i + 1)
        put("number", (i + 1).toString())
        put("title", e.titre)
        put("length", e.dureeMs)
        if (avecCredit) put("artist-credit", credit(e.credits))
        if (avecEnregistrement) putJsonObject("recording") {
            enregistrementCourt(e)
            put("first-release-date", Catalogue.premiereDate(e) ?: "")
            if (avecCredit) put("artist-credit", credit(e.credits))
        }
    }

    private fun parution(p: Parution, inc: Set<String>) = buildJsonObject {
        parutionCourte(p)
        // The barcode is always empty here, whatever the release.
        put("barcode", "")
        if ("artist-credits" in inc) put("artist-credit", credit(p.credits))
        if ("release-groups" in inc) putJsonObject("release-group") { groupeCourt(p.groupe, "artist-credits" in inc) }
        if ("labels" in inc) putJsonArray("label-info") {
            p.label?.let { l -> addJsonObject { put("catalog-number", ""); putJsonObject("label") { put("id", l.id); put("name", l.nom) } } }
        }
        if ("recordings" in inc || "media" in inc) putJsonArray("media") {
            p.media.forEachIndexed { d, pistes ->
                addJsonObject {
                    put("position", d + 1)
                    put("format", p.format)
                    put("track-count", pistes.size)
                    put("track-offset", 0)
                    if ("recordings" in inc) putJsonArray("tracks") {
                        pistes.forEachIndexed { i, e -> addJsonObject { piste(p, d, i, e, true, "artist-credits" in inc) } }
                    }
                }
            }
        }
        if (inc.any { it.endsWith("-rels") }) putJsonArray("relations") {
            if ("artist-rels" in inc) p.roles.forEach { add(relationArtiste(it.type, it.artiste)) }
            if ("url-rels" in inc) p.liens.forEach { add(relationUrl(it)) }
        }
    }

    private fun groupe(g: Groupe, inc: Set<String>) = buildJsonObject {
        groupeCourt(g, "artist-credits" in inc)
        if ("releases" in inc) putJsonArray("releases") { Catalogue.parutionsDu(g).forEach { addJsonObject { parutionCourte(it) } } }
        if ("url-rels" in inc) putJsonArray("relations") { g.liens.forEach { add(relationUrl(it)) } }
    }

    private fun oeuvre(o: Oeuvre, inc: Set<String>) = buildJsonObject {
        oeuvreCourte(o)
        put("language", "")
        if (inc.any { it.endsWith("-rels") }) putJsonArray("relations") {
            if ("artist-rels" in inc) o.roles.forEach { add(relationArtiste(it.type, it.artiste)) }
            if ("url-rels" in inc) o.liens.forEach { add(relationUrl(it)) }
            if ("recording-rels" in inc) Catalogue.enregistrementsTous.filter { it.oeuvre == o }.forEach { e ->
                addJsonObject {
                    put("type", "performance"); put("target-type", "recording"); put("direction", "backward")
                    putJsonObject("recording") { enregistrementCourt(e) }
                }
            }
        }
    }

    private fun artiste(a: Artiste, inc: Set<String>) = buildJsonObject {
        artisteCourt(a)
        put("country", a.pays)
        putJsonObject("area") { put("name", a.pays); putJsonArray("iso-3166-1-codes") { add(a.pays) } }
        if (inc.any { it.endsWith("-rels") }) putJsonArray("relations") {
            if ("url-rels" in inc) a.liens.forEach { add(relationUrl(it)) }
            if ("work-rels" in inc) Catalogue.oeuvresDe(a).forEach { (type, o) ->
                addJsonObject {
                    put("type", type); put("target-type", "work"); put("direction", "forward")
                    putJsonArray("attributes") {}
                    putJsonObject("work") { oeuvreCourte(o) }
                }
            }
            if ("recording-rels" in inc) Catalogue.enregistrementsDe(a).forEach { (type, e) ->
                addJsonObject {
                    put("type", type); put("target-type", "recording"); put("direction", "forward")
                    putJsonArray("attributes") {}
                    putJsonObject("recording") { enregistrementCourt(e) }
                }
            }
        }
    }

    // ---- search results ----

    private fun enregistrementTrouve(e: Enregistrement, score: Int) = buildJsonObject {
        enregistrementCourt(e)
        put("score", score)
        put("first-release-date", Catalogue.premiereDate(e) ?: "")
        put("artist-credit", credit(e.credits))
        putJsonArray("isrcs") { e.isrcs.forEach { add(it) } }
        putJsonArray("releases") {
            Catalogue.parutionsDe(e).forEach { p -> add(parutionDEnregistrement(p, e, emptySet(), recherche = true)) }
        }
        // Search results give each tag a count of 1, while a look-up with inc=genres counts from
        // list order.
        if (e.genres.isNotEmpty()) putJsonArray("tags") { e.genres.forEach { g -> addJsonObject { put("name", g); put("count", 1) } } }
    }

    private fun groupeTrouve(g: Groupe, score: Int) = buildJsonObject {
        groupeCourt(g, true)
        put("score", score)
        put("count", Catalogue.parutionsDu(g).size)
        putJsonArray("releases") {
            Catalogue.parutionsDu(g).forEach { p -> addJsonObject { put("id", p.id); put("title", p.titre); put("status", p.statut) } }
        }
    }

    private fun artisteTrouve(a: Artiste, score: Int) = buildJsonObject {
        artisteCourt(a)
        put("score", score)
        put("country", a.pays)
        // The artist search result has the same country and area shape as the look-up, with the
        // same area name, and no aliases, tags or life span.
        putJsonObject("area") { put("name", a.pays); putJsonArray("iso-3166-1-codes") { add(a.pays) } }
    }
}
