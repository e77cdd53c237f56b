package fr.talraria.acemymusic.ui

/**
 * Les sections de la fiche titre et leur libellé.
 */
enum class BlocFicheTitre(val libelle: String) {
    /**
     * Declaration order sets the ordinals; libelle is the displayed section title.
     */
    CREDITS("Crédits"),
    WIKIPEDIA("Wikipédia"),
    AUTRES("Autres titres"),
    ALBUMS("Albums"),
    POCHETTE("Pochette"),
    FICHIER("Fichier"),
}
