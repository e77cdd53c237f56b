package fr.talraria.acemymusic.coeur

/**
 * Origine d'une jaquette (pochette).
 */
enum class SourceJaquette {
    /**
     * Entries carry no data, so any stored form depends on name or ordinal; reordering shifts
     * ordinals.
     */
    MANUELLE,            // choisie manuellement
    DDG_AUTO,            // recherche automatique DuckDuckGo
    BASE_ACE,            // base partagée
    RADIO,               // pochette fournie par la radio
    ID3,                 // pochette embarquée dans le tag du fichier
    COVER_ART_ARCHIVE,   // Cover Art Archive
    FICHIER,             // image trouvée à côté du fichier
    LOGO,                // logo de la radio
    AUCUNE;              // aucun visuel trouvé
}
