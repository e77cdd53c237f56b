package fr.talraria.acemymusic.coeur

/**
 * D'où vient le lien déclaré entre un fichier et une piste de la référence
 * musicale, avec un code stable et un libellé lisible.
 */
enum class PreuvePiste(val code: String, val libelle: String) {
    /** Étiquette MusicBrainz du fichier. */
    MBID("mbid", "identifiant MusicBrainz du fichier"),
    /** Empreinte AcoustID. */
    EMPREINTE("empreinte", "empreinte AcoustID"),
    /** Rapprochement sur artiste, titre et durée. */
    TEXTE("texte", "artiste, titre et durée"),
}
