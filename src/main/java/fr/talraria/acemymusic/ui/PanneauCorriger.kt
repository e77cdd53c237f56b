package fr.talraria.acemymusic.ui

/** Les rubriques du panneau « À corriger ». */
enum class PanneauCorriger(val libelle: String) {
    /**
     * Order fixes ordinal values; libelle carries each heading's text.
     */
    PROPOSITIONS("Sources"),
    CHAMPS("Champs"),
    POCHETTE("Pochette"),
    APERCU("Aperçu"),
    ECOUTER("Écouter");
}
