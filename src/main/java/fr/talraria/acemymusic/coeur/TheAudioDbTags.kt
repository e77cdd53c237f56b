/*
 * Builds TheAudioDB request URLs and turns their JSON replies into at most one tag proposal.
 * chercher runs the flow: it searches the track by artist and title, keeps the first match, then
 * fetches its album only when the album id is all digits. depuisMorceau merges both replies, with
 * the album supplying year, album artist and preferred cover. All fetching goes through the
 * caller's lire function.
 */
package fr.talraria.acemymusic.coeur

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/** Recherche et décodage des tags TheAudioDB. */
object TheAudioDbTags {
    const val API = "https://www.theaudiodb.com/api/v1/json/"
    const val CLE = "123"

    /**
     * The key is encoded as a path segment ahead of the endpoint, while artist and title become
     * the s and t query parameters.
     */
    fun urlMorceau(artiste: String, titre: String, cle: String = CLE): String =
        API + SourcesTags.encoder(cle) + "/searchtrack.php?" +
            SourcesTags.parametres(listOf("s" to artiste, "t" to titre))

    fun urlAlbum(idAlbum: String, cle: String = CLE): String =
        API + SourcesTags.encoder(cle) + "/album.php?" +
            SourcesTags.parametres(listOf("m" to idAlbum))

    /**
     * A null reply is parsed as empty text, and the result is the first object under "track", or
     * null.
     */
    fun morceau(texte: String?): JsonObject? =
        JsonTags.objets(analyser(texte ?: "")?.objet()?.get("track")).firstOrNull()

    /**
     * An id is returned only when chiffres accepts it, so the album request is skipped otherwise.
     */
    fun idAlbum(morceau: JsonObject): String? =
        JsonTags.valeur(morceau["idAlbum"])
            ?.takeIf(JsonTags::chiffres)
            ?.let(JsonTags::texte)

    fun depuisMorceau(
        t: JsonObject,
        texteAlbum: String?,
        requete: RequeteTags,
    ): PropositionTags? {
        // If "album" is not an array, album stays null and the album artist and both year fields
        // come out null.
        val albums = analyser(texteAlbum ?: "")?.objet()?.get("album") as? JsonArray
        val album = albums?.firstOrNull()?.let { it.objet() }
        val annee = JsonTags.valeur(album?.get("intYearReleased"))
        val genre = JsonTags.valeur(t["strGenre"])
        // Un BPM à 0 est traité comme absent.
        val bpm = JsonTags.ou(t, "intTempo")
            ?.takeIf { JsonTags.chiffres(it) && JsonTags.texte(it)!!.toLong() > 0L }
        // The id falls back to the track name. intDuration is divided by 1000, so 215000 gives
        // 215.0.
        return SourcesTags.proposition(
            SourceTags.THEAUDIODB,
            JsonTags.ou(t, "idTrack") ?: JsonTags.valeur(t["strTrack"]),
            mapOf(
                ChampTag.TITRE to JsonTags.valeur(t["strTrack"]),
                ChampTag.ARTISTE to JsonTags.valeur(t["strArtist"]),
                ChampTag.ALBUM to JsonTags.valeur(t["strAlbum"]),
                ChampTag.ARTISTE_ALBUM to JsonTags.valeur(album?.get("strArtist")),
                ChampTag.ANNEE to annee,
                ChampTag.ANNEE_ALBUM to annee,
                ChampTag.PISTE to JsonTags.valeur(t["intTrackNumber"]),
                ChampTag.DISQUE to JsonTags.valeur(t["intCD"]),
                ChampTag.GENRE to genre,
                ChampTag.BPM to bpm,
            ),
            requete,
            JsonTags.ou(t, "intDuration")?.takeIf(JsonTags::chiffres)?.let { JsonTags.texte(it)!!.toLong() / 1000.0 },
            null,
            ViaTags.TEXTE, // corrélation par texte
            JsonTags.texte(JsonTags.ou(album, "strAlbumThumb") ?: JsonTags.ou(t, "strTrackThumb")),
            JsonTags.ou(t, "idTrack")?.let { "https://www.theaudiodb.com/track/${JsonTags.texte(it)}" },
        )
    }

    fun chercher(requete: RequeteTags, lire: (String) -> String?): List<PropositionTags> {
        val artiste = requete.artiste?.takeIf { it.isNotEmpty() } ?: return emptyList()
        val titre = requete.titre?.takeIf { it.isNotEmpty() } ?: return emptyList()
        val morceau = morceau(lire(urlMorceau(artiste, titre))) ?: return emptyList()
        val idAlbum = idAlbum(morceau)
        // Without an album reply, the proposal is built from the track alone.
        return listOfNotNull(depuisMorceau(morceau, idAlbum?.let { lire(urlAlbum(it)) }, requete))
    }
}
