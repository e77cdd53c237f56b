/*
 * Fifteen constants; ordinal and entries follow declaration order.
 */
package fr.talraria.acemymusic.ui

enum class Ecran {
    ACCUEIL, REGLAGES, LECTURE, AIMES, MA_RADIO, CORRIGER, RANGER, TRANSFERT, IMPORT, BIBLIOTHEQUE, FICHE_TITRE, RECHERCHE_TITRES, THEMES, PLAYLISTS, DECOUVERTES
}
