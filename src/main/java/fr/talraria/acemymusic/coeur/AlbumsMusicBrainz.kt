/*
 * Builds MusicBrainz web service URLs, reads the JSON replies into AlbumMusicBrainz values with
 * their PisteAlbum tracks, and picks one candidate release or release group. It also writes an
 * album to a compact cache JSON stamped with a time, reads it back, and judges whether that time
 * is still fresh. A typical path runs from urlRechercheGroupe to groupeRecherche for a group id,
 * then urlParutionsGroupe, lireParutions, retenue, and finally versCache. Later reads use
 * depuisCache then frais. The URL builders, lireParution and groupeRecherche all test ids against
 * the same lowercase UUID pattern.
 */
package fr.talraria.acemymusic.coeur

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Identification d'un album via MusicBrainz : URL des requêtes,
 * lecture des parutions et des groupes, cache JSON des albums lus.
 */
object AlbumsMusicBrainz {

    /**
     * Base of every request URL; each builder appends a resource path and a query.
     */
    const val URL_MB = "https://musicbrainz.org/ws/2/"

    /**
     * Anchored and lowercase only, so an id in upper case or with extra text fails.
     */
    private val UUID =
        Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")

    /** Parution complète (pistes incluses) en un seul appel. */
    fun urlParution(releaseId: String): String? {
        // An invalid id gives null instead of a URL, so no arbitrary text reaches the request
        // path.
        if (!UUID.matches(releaseId)) return null
        return "${URL_MB}release/$releaseId" +
            "?inc=recordings+artist-credits+release-groups&fmt=json"
    }

    fun urlParutionsGroupe(releaseGroupId: String): String? {
        if (!UUID.matches(releaseGroupId)) return null
        // With limit=100, releases beyond the first hundred of the group are not covered by this
        // URL.
        return "${URL_MB}release" +
            "?release-group=$releaseGroupId" +
            "&inc=recordings+artist-credits+release-groups&limit=100&fmt=json"
    }

    /**
     * Turns backslashes and double quotes into spaces and trims, so a value cannot close its
     * quoted phrase: `Say "Hi"` becomes `Say  Hi`.
     */
    private fun echapper(s: String) =
        s.replace(Regex("[\\\\\"]"), " ").trim()

    fun urlRechercheGroupe(artiste: String, album: String): String {
        // Both values sit inside quoted fields joined by AND; the pairs go to
        // SourcesTags.parametres to form the query string, asking for five results.
        val q = "releasegroup:\"${echapper(album)}\" AND artist:\"${echapper(artiste)}\""
        return "${URL_MB}release-group/?" + SourcesTags.parametres(
            listOf("query" to q, "fmt" to "json", "limit" to "5")
        )
    }

    /* ── Lecture ───────────────────────────────────────────────── */

    /** Nom affiché + MBID artistes d'un bloc artist-credit. */
    private fun credit(o: JsonObject?): Pair<String, List<String>> {
        // Entries that are not objects are dropped; with no artist-credit the result is an empty
        // name and no ids.
        val items = o?.get("artist-credit")?.liste()
            ?.mapNotNull { it.objet() }.orEmpty()
        // The credited name wins over the artist's own name, and each joinphrase is appended: A
        // with " & " then B gives "A & B".
        val nom = items.joinToString("") { item ->
            (item.texte("name")
                ?: item["artist"]?.objet().texte("name") ?: "") +
                (item.texte("joinphrase") ?: "")
        }.trim()
        // Only entries with an artist id count, so the ids can be fewer than the names.
        val ids = items.mapNotNull { it["artist"]?.objet().texte("id") }
        return nom to ids
    }

    /**
     * Non-primitive elements are skipped, and anything that is not an array gives an empty list.
     */
    private fun textes(e: Any?): List<String> =
        ((e as? JsonArray)
            ?.mapNotNull { (it as? JsonPrimitive)?.content }
            .orEmpty())

    fun lireParution(r: JsonObject?): AlbumMusicBrainz? {
        // Without a valid release id the whole release is rejected.
        val releaseId = r.texte("id")?.takeIf { UUID.matches(it) }
            ?: return null
        val rg = r?.get("release-group")?.objet()
        val (artiste, artisteIds) = credit(r)
        val pistes = mutableListOf<PisteAlbum>()
        val medias = r?.get("media")?.liste()?.mapNotNull { it.objet() }.orEmpty()
        for ((index, media) in medias.withIndex()) {
            // A missing disc position falls back to the 1-based media index, so the second media
            // becomes disc 2.
            val disque = media.entier("position")?.toInt() ?: index + 1
            val morceaux = media["tracks"]?.liste()?.mapNotNull { it.objet() }.orEmpty()
            for ((i, piste) in morceaux.withIndex()) {
                val rec = piste["recording"]?.objet()
                // Tracks without a recording id are skipped, which can leave gaps in the kept
                // positions.
                val recordingId = rec.texte("id") ?: continue
                // The track's own credit is kept only if it yields artist ids; otherwise the
                // recording's credit is used, even when the track credit has a name.
                val (artistePiste, artistesPiste) = credit(piste).let {
                    if (it.second.isEmpty()) credit(rec) else it
                }
                pistes += PisteAlbum(
                    disque = disque,
                    position = piste.entier("position")?.toInt() ?: i + 1,
                    titre = piste.texte("title") ?: rec.texte("title") ?: "",
                    artiste = artistePiste,
                    artisteIds = artistesPiste,
                    recordingId = recordingId,
                    releaseTrackId = piste.texte("id") ?: "",
                    dureeMs = piste.entier("length") ?: rec.entier("length"),
                )
            }
        }
        // Types put the primary type first, then the secondary ones: Album with [Live] gives
        // [Album, Live]. A missing release group leaves an empty group id.
        return AlbumMusicBrainz(
            releaseId = releaseId,
            releaseGroupId = rg.texte("id") ?: "",
            titre = r.texte("title") ?: "",
            artiste = artiste,
            artisteIds = artisteIds,
            types = listOfNotNull(rg.texte("primary-type")) +
                textes(rg?.get("secondary-types")),
            pistes = pistes,
            statut = r.texte("status"),
            date = r.texte("date"),
        )
    }

    /**
     * A null text is parsed as an empty string; the result is null when no object comes out of it.
     */
    fun lireParution(texte: String?): AlbumMusicBrainz? =
        lireParution(analyser(texte ?: "")?.objet())

    fun lireParutions(texte: String?): List<AlbumMusicBrainz> {
        val root = analyser(texte ?: "")?.objet() ?: return emptyList()
        // Releases that lireParution rejects are dropped without notice.
        return root["releases"]?.liste()?.mapNotNull { lireParution(it.objet()) }.orEmpty()
    }

    /**
     * Parution retenue parmi les candidates, choisie par
     * [AlbumsComplets.choisirParution].
     */
    fun retenue(
        parutions: List<AlbumMusicBrainz>,
        mbAlbumFichiers: Collection<String> = emptyList(),
    ): AlbumMusicBrainz? {
        // Only id, status, date and track count reach the chooser, along with the album ids taken
        // from the files.
        val choisie = AlbumsComplets.choisirParution(
            parutions.map {
                ParutionGroupe(it.releaseId, it.statut, it.date, it.pistes.size)
            },
            mbAlbumFichiers,
        )
        // Null when the chosen id matches no candidate.
        return parutions.firstOrNull { it.releaseId == choisie }
    }

    /**
     * release-group_id retenu sur la réponse de recherche texte du
     * release-group : score d'au moins 90, titre identique, homonymie
     * écartée par ScoreTags + CoherenceTags ; Album préféré à EP puis Single.
     */
    fun groupeRecherche(
        texte: String?,
        artiste: String,
        album: String,
    ): String? {
        // A missing score counts as 0, so such groups never pass the threshold of 90.
        val groupes = analyser(texte ?: "")?.objet()?.get("release-groups")?.liste()
            ?.mapNotNull { it.objet() }.orEmpty()
            .filter { (it.entier("score") ?: 0L) >= 90 }
            .filter {
                ScoreTags.normaliser(it.texte("title")) ==
                    ScoreTags.normaliser(album) &&
                    CoherenceTags.memeArtiste(credit(it).first, artiste) != false
            }
        // The lowest rank wins, and ties keep response order: EP then Album gives Album. If the
        // winner's id fails the UUID check, the result is null instead of the next group.
        return groupes.minByOrNull {
            when (it.texte("primary-type")) {
                "Album" -> 0
                "EP" -> 1
                "Single" -> 2
                else -> 3
            }
        }?.let { it.texte("id") }
            ?.takeIf { UUID.matches(it) }
    }

    /* ── Cache ─────────────────────────────────────────────────── */

    const val GARDE_MS = 30L * 24L * 60L * 60L * 1000L

    /**
     * The caller supplies the timestamp le; track fields use short keys, which depuisCache must
     * read back with the same names.
     */
    fun versCache(a: AlbumMusicBrainz, le: Long): String = buildJsonObject {
        put("le", le)
        put("release_id", a.releaseId)
        put("release_group_id", a.releaseGroupId)
        put("titre", a.titre)
        put("artiste", a.artiste)
        putJsonArray("artiste_ids") { a.artisteIds.forEach { add(it) } }
        putJsonArray("types") { a.types.forEach { add(it) } }
        // A null status or date is written as JSON null.
        put("statut", a.statut)
        put("date", a.date)
        putJsonArray("pistes") {
            a.pistes.forEach {
                addJsonObject {
                    put("d", it.disque)
                    put("p", it.position)
                    put("t", it.titre)
                    put("a", it.artiste)
                    putJsonArray("ai") { it.artisteIds.forEach { id -> add(id) } }
                    put("r", it.recordingId)
                    put("k", it.releaseTrackId)
                    put("ms", it.dureeMs)
                }
            }
        }
    }.toString()

    /**
     * Tracks without a position or a recording id are dropped, and a missing disc becomes 1; only
     * the release id must be present for the album itself.
     */
    fun depuisCache(texte: String?): Pair<AlbumMusicBrainz, Long>? {
        val o = analyser(texte ?: "")?.objet() ?: return null
        val releaseId = o.texte("release_id") ?: return null
        val pistes = o["pistes"]?.liste()?.mapNotNull { it.objet() }.orEmpty()
            .mapNotNull { p ->
                PisteAlbum(
                    disque = p.entier("d")?.toInt() ?: 1,
                    position = p.entier("p")?.toInt() ?: return@mapNotNull null,
                    titre = p.texte("t") ?: "",
                    artiste = p.texte("a") ?: "",
                    artisteIds = textes(p["ai"]),
                    recordingId = p.texte("r") ?: return@mapNotNull null,
                    releaseTrackId = p.texte("k") ?: "",
                    dureeMs = p.entier("ms"),
                )
            }
        val album = AlbumMusicBrainz(
            releaseId = releaseId,
            releaseGroupId = o.texte("release_group_id") ?: "",
            titre = o.texte("titre") ?: "",
            artiste = o.texte("artiste") ?: "",
            artisteIds = textes(o["artiste_ids"]),
            types = textes(o["types"]),
            pistes = pistes,
            statut = o.texte("statut"),
            date = o.texte("date"),
        )
        // A missing timestamp becomes 0, which frais treats as stale once the current time is at
        // least GARDE_MS.
        return album to (o.entier("le") ?: 0L)
    }

    /**
     * Fresh when the age lies in [0, 2,592,000,000 ms): 29 days old is fresh, exactly 30 days is
     * stale, and a future timestamp gives a negative age, so it is stale too.
     */
    fun frais(le: Long, maintenant: Long) =
        maintenant - le in 0 until GARDE_MS
}
