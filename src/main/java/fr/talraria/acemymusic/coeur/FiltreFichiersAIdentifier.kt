package fr.talraria.acemymusic.coeur

/**
 * Each filter carries the label shown to the user.
 */
enum class FiltreFichiersAIdentifier(val libelle: String) {
    TOUT("Tout"),
    SANS_ARTISTE("Sans artiste"),
    SANS_POCHETTE("Sans pochette"),
    NOUVEAUX("Nouveaux"),
    /** Les fichiers à identifier, hors de ceux qui ne manquent que d'album, d'année ou de pochette. */
    A_CORRIGER("À corriger");
}
