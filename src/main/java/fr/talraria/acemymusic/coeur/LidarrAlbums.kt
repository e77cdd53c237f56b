package fr.talraria.acemymusic.coeur

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Fonctions pures autour du lookup d'albums Lidarr : construction des termes de recherche, analyse
 * des réponses, choix des candidats et corps des requêtes d'ajout, de surveillance et de recherche.
 */
object LidarrAlbums {

    /** Nombre de propositions par défaut. */
    const val PROPOSES = 3

    /** Un feat. dans l'artiste (« X feat. Y ») : on ne garde que le nom principal. */
    private val FEAT = Regex("""[\s\p{Z}]+(feat\.?|ft\.?|featuring)[\s\p{Z}]+.*$""", RegexOption.IGNORE_CASE)

    /** Terme de recherche pour un identifiant MusicBrainz. */
    fun termeMbid(mbid: String): String = "lidarr:$mbid"

    /** Terme de recherche en texte libre : l'artiste sans son feat., suivi du titre sans suffixe de
     *  version (avec [VersionTitre]). */
    fun terme(artiste: String, titre: String): String =
        "${artiste.replace(FEAT, "").trim()} ${VersionTitre.analyser(titre).base.trim()}".trim()

    /** Extrait un album du lookup. On exige l'identifiant d'album et celui d'artiste : sans eux le
     *  candidat ne mène nulle part. L'année vient des quatre premiers caractères de la date, gardée
     *  seulement entre 1000 et 2100. */
    private fun album(o: JsonObject?): AlbumLidarr? {
        if (o == null) return null
        val mbid = o.texte("foreignAlbumId")?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val artisteObj = o["artist"]?.objet()
        // foreignArtistId wins when present, and mbId is only the fallback. A blank value counts
        // as missing and drops the album.
        val mbidArtiste = (artisteObj.texte("foreignArtistId") ?: artisteObj.texte("mbId"))
            ?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // For "1997-05-12" the year is 1997. A prefix like "0000" or a non-numeric one gives null
        // rather than failing.
        val annee = o.texte("releaseDate")?.take(4)?.toIntOrNull()?.takeIf { it in 1000..2100 }
        // An entry that is neither a string nor an object with a name is dropped.
        val secondaires = o["secondaryTypes"]?.liste().orEmpty().mapNotNull {
            (it as? JsonPrimitive)?.content ?: it.objet().texte("name") // tolère chaîne et objet
        }
        return AlbumLidarr(
            mbid = mbid,
            titre = o.texte("title").orEmpty(),
            artiste = artisteObj.texte("artistName").orEmpty(),
            mbidArtiste = mbidArtiste,
            type = o.texte("albumType"),
            secondaires = secondaires,
            annee = annee,
            brut = o,
        )
    }

    /** Tous les albums valables d'une réponse de lookup ; une réponse absente est traitée comme vide. */
    fun albums(reponse: String?): List<AlbumLidarr> =
        analyser(reponse ?: "")?.liste().orEmpty().mapNotNull { album(it.objet()) }

    /** Le premier album valable d'un lookup, ou null s'il n'y en a pas. */
    fun premier(reponse: String?): AlbumLidarr? = albums(reponse).firstOrNull()

    /** Vrai si l'album porte le même artiste, comparé par [ReferenceObtenir.cleArtiste] ; une clé vide
     *  ne correspond jamais. */
    fun memeArtiste(artiste: String, a: AlbumLidarr): Boolean =
        ReferenceObtenir.cleArtiste(artiste).let {
            // Without the emptiness check, two artists whose keys both come out empty would count
            // as the same.
            it.isNotEmpty() && it == ReferenceObtenir.cleArtiste(a.artiste)
        }

    /** Rang par type pour ordonner les candidats : le single, puis l'album, puis l'EP ; tout autre type
     *  passe en queue. */
    private fun rangType(t: String?): Int = when (t?.lowercase()) {
        "single" -> 0
        "album" -> 1
        "ep" -> 2
        else -> 3
    }

    /** Choisit les meilleurs candidats : sans compilation, dédoublonnés, ceux de l'artiste d'abord puis
     *  par type, tronqués à [n] (trois par défaut). */
    fun meilleurs(l: List<AlbumLidarr>, artiste: String, n: Int = PROPOSES): List<AlbumLidarr> =
        l.filter { !it.compilation }
            .distinctBy { it.mbid }
            .sortedWith(compareBy({ if (memeArtiste(artiste, it)) 0 else 1 }, { rangType(it.type) }))
            .take(n)

    /** Choix d'office : le meilleur candidat s'il est bien de l'artiste voulu, sinon null. */
    fun choixDOffice(l: List<AlbumLidarr>, artiste: String): AlbumLidarr? =
        meilleurs(l, artiste, 1).firstOrNull()
            ?.takeIf { memeArtiste(artiste, it) }

    /** Corps de création d'un artiste : monitor="none" et monitorNewItems="none", seuls les albums
     *  donnés sont surveillés. [r] porte la racine, la qualité, les métadonnées et la recherche des
     *  albums manquants ; les MBID viennent de [albums]. */
    fun corpsArtiste(albums: List<AlbumLidarr>, r: ReglagesLidarr): String = buildJsonObject {
        // Throws on an empty list, so callers must pass at least one album. The artist name and
        // MBID come from the first album alone, and the other albums' artists are ignored.
        val premier = albums.first()
        put("artistName", premier.artiste)
        put("foreignArtistId", premier.mbidArtiste)
        put("qualityProfileId", r.qualite)
        put("metadataProfileId", r.metadonnees)
        put("rootFolderPath", r.racine)
        put("monitored", true)
        put("monitorNewItems", "none")
        putJsonObject("addOptions") {
            put("monitor", "none")
            putJsonArray("albumsToMonitor") {
                // Duplicate MBIDs are listed once, in order of first appearance.
                albums.map { it.mbid }.distinct().forEach { add(JsonPrimitive(it)) }
            }
            put("searchForMissingAlbums", r.recherche)
        }
    }.toString()

    /** Corps qui met ces albums (et eux seuls) sous surveillance. */
    fun corpsSurveiller(ids: List<Int>): String = buildJsonObject {
        // An empty list still yields an empty albumIds array.
        putJsonArray("albumIds") { ids.forEach { add(JsonPrimitive(it)) } }
        put("monitored", true)
    }.toString()

    /** Corps de commande AlbumSearch, donc une recherche par album et jamais par artiste. */
    fun corpsRecherche(ids: List<Int>): String = buildJsonObject {
        put("name", "AlbumSearch")
        putJsonArray("albumIds") { ids.forEach { add(JsonPrimitive(it)) } }
    }.toString()

    /** Corps d'ajout d'un album : l'objet brut du lookup, surveillé, toute sortie acceptée, rattaché à
     *  [artiste] (et à son id s'il en a un), avec ou sans recherche immédiate. */
    fun corpsAlbum(
        a: AlbumLidarr,
        artiste: JsonObject,
        recherche: Boolean,
    ): String {
        val id = artiste.entier("id")
        // Every field of the lookup object is carried over. The keys set below replace any
        // same-named ones it already had.
        val corps = a.brut.toMutableMap<String, JsonElement>()
        corps["monitored"] = JsonPrimitive(true)
        corps["anyReleaseOk"] = JsonPrimitive(true)
        // When the artist has no id, any artistId already in the lookup object is left as it was.
        if (id != null) corps["artistId"] = JsonPrimitive(id)
        // This always replaces the lookup's own artist object with the one passed in.
        corps["artist"] = artiste
        corps["addOptions"] = buildJsonObject { put("searchForNewAlbum", recherche) }
        return JsonObject(corps).toString()
    }

    /** Identifiant interne Lidarr de l'objet, ou null s'il n'en porte pas de strictement positif. */
    fun id(o: JsonObject?): Int? = o.entier("id")?.toInt()?.takeIf { it > 0 }

    /** Premier objet JSON d'une réponse tableau. Null si la réponse n'est pas un tableau, est vide,
     *  ou commence par autre chose qu'un objet. */
    fun premierObjet(reponse: String?): JsonObject? =
        (analyser(reponse ?: "") as? JsonArray)?.firstOrNull()?.let { it.objet() }
}
