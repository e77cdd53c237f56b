package fr.talraria.acemymusic.coeur

import java.util.Locale

/**
 * Identifiants reconnus. Chaque entrée porte les noms de champ pour les 3 formats de tags :
 *  - ID3v2 (MP3) → [id3] ;
 *  - Vorbis Comments (FLAC/Ogg) → [vorbis] ;
 *  - MP4 (tags libres) → [mp4].
 */
enum class Identifiant(
    /** Nom interne (en minuscules). */
    val nom: String,
    /** Nom du champ ID3v2. */
    val id3: String,
    /** Nom de champ Vorbis Comments. */
    val vorbis: String,
    /** Clé du tag libre MP4. */
    val mp4: String,
    /** Peut porter plusieurs valeurs plutôt qu'une. */
    val multiple: Boolean,
    /** URL modèle de lien (`{id}` = valeur) ; null si aucun lien propre. */
    val lien: String?,
    /** Libellé lisible. */
    val libelle: String,
) {
    /**
     * Arguments run nom, id3, vorbis, mp4, multiple, lien, libelle. Declaration order also sets
     * the order of lines written by Identifiants.encoder.
     */
    MB_RECORDING(
        "mb_recording", "MusicBrainz Track Id", "MUSICBRAINZ_TRACKID", "MusicBrainz Track Id",
        false, "https://musicbrainz.org/recording/{id}", "Enregistrement (titre)",
    ),
    MB_RELEASETRACK(
        "mb_releasetrack", "MusicBrainz Release Track Id", "MUSICBRAINZ_RELEASETRACKID",
        "MusicBrainz Release Track Id", false, "https://musicbrainz.org/track/{id}", "Piste de l'album",
    ),
    MB_ALBUM(
        "mb_album", "MusicBrainz Album Id", "MUSICBRAINZ_ALBUMID", "MusicBrainz Album Id", false,
        "https://musicbrainz.org/release/{id}", "Parution (album)",
    ),
    MB_RELEASEGROUP(
        "mb_releasegroup", "MusicBrainz Release Group Id", "MUSICBRAINZ_RELEASEGROUPID",
        "MusicBrainz Release Group Id", false, "https://musicbrainz.org/release-group/{id}", "Album (toutes parutions)",
    ),
    /**
     * Only the two artist entries may hold several values.
     */
    MB_ARTIST(
        "mb_artist", "MusicBrainz Artist Id", "MUSICBRAINZ_ARTISTID", "MusicBrainz Artist Id",
        true, "https://musicbrainz.org/artist/{id}", "Artiste",
    ),
    MB_ALBUMARTIST(
        "mb_albumartist", "MusicBrainz Album Artist Id", "MUSICBRAINZ_ALBUMARTISTID",
        "MusicBrainz Album Artist Id", true, "https://musicbrainz.org/artist/{id}", "Artiste de l'album",
    ),
    ACOUSTID_ID(
        "acoustid_id", "Acoustid Id", "ACOUSTID_ID", "Acoustid Id", false, "https://acoustid.org/track/{id}", "AcoustID",
    ),
    /**
     * No link template, so there is nothing to build a link from.
     */
    ACOUSTID_FINGERPRINT(
        "acoustid_fingerprint", "Acoustid Fingerprint", "ACOUSTID_FINGERPRINT", "Acoustid Fingerprint", false, null, "Empreinte AcoustID",
    );

    companion object {
        /** Recherche par nom interne, insensible à la casse et aux espaces autour. */
        fun depuisNom(n: String?): Identifiant? {
            if (n == null) return null
            // Locale.ROOT keeps case mapping independent of the device locale, so " ACOUSTID_ID "
            // always becomes "acoustid_id".
            val k = n.trim().lowercase(Locale.ROOT)
            // Matches only if nom is stored in lowercase. An entry with an uppercase nom could
            // never be found.
            return entries.firstOrNull { it.nom == k }
        }
    }
}
