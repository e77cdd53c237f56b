/*
 * Library views, each carrying the label shown for it in the interface; the declaration order sets
 * each view's ordinal.
 */
package fr.talraria.acemymusic.ui

enum class VueBibliotheque(val libelle: String) {
    TITRES("Titres"), ARTISTES("Artistes"), ALBUMS("Albums"), DOSSIERS("Dossiers"),
    LISTES("Listes"), MES_LISTES("Mes listes"), A_IDENTIFIER("À identifier"), NON_CONTROLES("Non contrôlés"), DOUBLONS("Doublons"), LIBRES("Libres de droits"), LONGS("Mixes et longs")
}
