package fr.talraria.acemymusic.coeur

/**
 * Origine du nom retenu pour le rangement d'un morceau.
 */
enum class SourceRangement(val libelle: String) {
    /** Nom issu de l'empreinte acé. */
    EMPREINTE_ACE("empreinte acé"),

    /** Nom issu du nom de fichier. */
    NOM_FICHIER("nom de fichier"),

    /** Nom issu d'AcoustID. */
    ACOUSTID("AcoustID"),
}
