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

    const val URL_MB = "https://musicbrainz.org/ws/2/"

    private val UUID =
        Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")

    /** Parution complète (pistes incluses) en un seul appel. */
    fun urlParution(releaseId: String): String? {
        // Only lowercase, hyphenated UUIDs go into the URL. Any other form, uppercase included,
        // yields null.
        if (!UUID.matches(releaseId)) return null
        return "${URL_MB}release/$releaseId" +
            "?inc=recordings+artist-credits+release-groups&fmt=json"
    }

    fun urlParutionsGroupe(releaseGroupId: String): String? {
        if (!UUID.matches(releaseGroupId)) return null
        return "${URL_MB}release" +
            "?release-group=$releaseGroupId" +
            "&inc=recordings+artist-credits+release-groups&limit=100&fmt=json"
    }

    /**
     * Backslashes and double quotes become spaces so the value cannot end the quoted phrase in the
     * search query.
     */
    private fun echapper(s: String) =
        s.replace(Regex("[\\\\\"]"), " ").trim()

    fun urlRechercheGroupe(artiste: String, album: String): String {
        val q = "releasegroup:\"${echapper(album)}\" AND artist:\"${echapper(artiste)}\""
        return "${URL_MB}release-group/?" + SourcesTags.parametres(
            listOf("query" to q, "fmt" to "json", "limit" to "5")
        )
    }

    /* ── Lecture ───────────────────────────────────────────────── */

    /** Nom affiché + MBID artistes d'un bloc artist-credit. */
    private fun credit(o: JsonObject?): Pair<String, List<String>> {
        val items = liste(o?.get("artist-credit"))
            ?.mapNotNull { objet(it) }.orEmpty()
        // Names and joinphrases are joined in order, e.g. "A" + " & " + "B" gives "A & B". trim
        // removes a trailing joinphrase space.
        val nom = items.joinToString("") { item ->
            (texte(item, "name")
                ?: texte(objet(item["artist"]), "name") ?: "") +
                (texte(item, "joinphrase") ?: "")
        }.trim()
        val ids = items.mapNotNull { texte(objet(it["artist"]), "id") }
        return nom to ids
    }

    private fun textes(e: Any?): List<String> =
        ((e as? JsonArray)
            ?.mapNotNull { (it as? JsonPrimitive)?.content }
            .orEmpty())

    fun lireParution(r: JsonObject?): AlbumMusicBrainz? {
        val releaseId = texte(r, "id")?.takeIf { UUID.matches(it) }
            ?: return null
        val rg = objet(r?.get("release-group"))
        val (artiste, artisteIds) = credit(r)
        val pistes = mutableListOf<PisteAlbum>()
        val medias = liste(r?.get("media"))?.mapNotNull { objet(it) }.orEmpty()
        for ((index, media) in medias.withIndex()) {
            // Without "position", discs are numbered by their order, starting at 1.
            val disque = entier(media, "position")?.toInt() ?: index + 1
            val morceaux = liste(media["tracks"])?.mapNotNull { objet(it) }.orEmpty()
            for ((i, piste) in morceaux.withIndex()) {
                val rec = objet(piste["recording"])
                // Tracks without a recording id are left out, so pistes.size can be lower than the
                // release's track count.
                val recordingId = texte(rec, "id") ?: continue
                // The recording's credit is used only when the track credit has no artist ids. A
                // track name alone without ids does not keep the track credit.
                val (artistePiste, artistesPiste) = credit(piste).let {
                    if (it.second.isEmpty()) credit(rec) else it
                }
                pistes += PisteAlbum(
                    disque = disque,
                    position = entier(piste, "position")?.toInt() ?: i + 1,
                    titre = texte(piste, "title") ?: texte(rec, "title") ?: "",
                    artiste = artistePiste,
                    artisteIds = artistesPiste,
                    recordingId = recordingId,
                    releaseTrackId = texte(piste, "id") ?: "",
                    dureeMs = entier(piste, "length") ?: entier(rec, "length"),
                )
            }
        }
        return AlbumMusicBrainz(
            releaseId = releaseId,
            releaseGroupId = texte(rg, "id") ?: "",
            titre = texte(r, "title") ?: "",
            artiste = artiste,
            artisteIds = artisteIds,
            types = listOfNotNull(texte(rg, "primary-type")) +
                textes(rg?.get("secondary-types")),
            pistes = pistes,
            statut = texte(r, "status"),
            date = texte(r, "date"),
        )
    }

    fun lireParution(texte: String?): AlbumMusicBrainz? =
        lireParution(objet(analyser(texte ?: "")))

    fun lireParutions(texte: String?): List<AlbumMusicBrainz> {
        val root = objet(analyser(texte ?: "")) ?: return emptyList()
        // Releases that lireParution rejects are skipped, not returned as null.
        return liste(root["releases"])?.mapNotNull { lireParution(objet(it)) }.orEmpty()
    }

    /**
     * Parution retenue parmi les candidates, choisie par
     * [AlbumsComplets.choisirParution].
     */
    fun retenue(
        parutions: List<AlbumMusicBrainz>,
        mbAlbumFichiers: Collection<String> = emptyList(),
    ): AlbumMusicBrainz? {
        val choisie = AlbumsComplets.choisirParution(
            parutions.map {
                // The track count passed here counts only the tracks kept by lireParution.
                ParutionGroupe(it.releaseId, it.statut, it.date, it.pistes.size)
            },
            mbAlbumFichiers,
        )
        // Null when choisirParution returns no id or an id not among the candidates.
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
        // Groups without a score count as 0 and are dropped by the 90 threshold.
        val groupes = liste(objet(analyser(texte ?: ""))?.get("release-groups"))
            ?.mapNotNull { objet(it) }.orEmpty()
            .filter { (entier(it, "score") ?: 0L) >= 90 }
            .filter {
                // Only an explicit false from memeArtiste drops a candidate. A null (undecided)
                // result keeps it.
                ScoreTags.normaliser(texte(it, "title")) ==
                    ScoreTags.normaliser(album) &&
                    CoherenceTags.memeArtiste(credit(it).first, artiste) != false
            }
        // minByOrNull returns the first of equal ranks, so among groups of the same type the
        // response order decides.
        return groupes.minByOrNull {
            when (texte(it, "primary-type")) {
                "Album" -> 0
                "EP" -> 1
                "Single" -> 2
                else -> 3
            }
        }?.let { texte(it, "id") }
            ?.takeIf { UUID.matches(it) }
    }

    /* ── Cache ─────────────────────────────────────────────────── */

    const val GARDE_MS = 30L * 24L * 60L * 60L * 1000L

    fun versCache(a: AlbumMusicBrainz, le: Long): String = buildJsonObject {
        put("le", le)
        put("release_id", a.releaseId)
        put("release_group_id", a.releaseGroupId)
        put("titre", a.titre)
        put("artiste", a.artiste)
        putJsonArray("artiste_ids") { a.artisteIds.forEach { add(it) } }
        putJsonArray("types") { a.types.forEach { add(it) } }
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

    fun depuisCache(texte: String?): Pair<AlbumMusicBrainz, Long>? {
        val o = objet(analyser(texte ?: "")) ?: return null
        // Unlike lireParution, the cached release_id is not checked against the UUID pattern.
        val releaseId = texte(o, "release_id") ?: return null
        // Cached tracks missing "p" or "r" are dropped. A missing disc defaults to 1.
        val pistes = liste(o["pistes"])?.mapNotNull { objet(it) }.orEmpty()
            .mapNotNull { p ->
                PisteAlbum(
                    disque = entier(p, "d")?.toInt() ?: 1,
                    position = entier(p, "p")?.toInt() ?: return@mapNotNull null,
                    titre = texte(p, "t") ?: "",
                    artiste = texte(p, "a") ?: "",
                    artisteIds = textes(p["ai"]),
                    recordingId = texte(p, "r") ?: return@mapNotNull null,
                    releaseTrackId = texte(p, "k") ?: "",
                    dureeMs = entier(p, "ms"),
                )
            }
        val album = AlbumMusicBrainz(
            releaseId = releaseId,
            releaseGroupId = texte(o, "release_group_id") ?: "",
            titre = texte(o, "titre") ?: "",
            artiste = texte(o, "artiste") ?: "",
            artisteIds = textes(o["artiste_ids"]),
            types = textes(o["types"]),
            pistes = pistes,
            statut = texte(o, "statut"),
            date = texte(o, "date"),
        )
        // A missing "le" becomes 0, so frais treats that entry as stale for any present-day clock.
        return album to (entier(o, "le") ?: 0L)
    }

    /**
     * Fresh only while 0 <= now - le < GARDE_MS (30 days, 2,592,000,000 ms). A timestamp in the
     * future gives a negative gap and counts as stale.
     */
    fun frais(le: Long, maintenant: Long) =
        maintenant - le in 0 until GARDE_MS
}
