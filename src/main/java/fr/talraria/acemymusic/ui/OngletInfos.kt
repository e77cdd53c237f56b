package fr.talraria.acemymusic.ui

/**
 * Liste les onglets de la feuille d'informations d'un morceau et leur libellé.
 */
enum class OngletInfos(val libelle: String) { TITRE("Titre"), ALBUMS("Albums"), POCHETTE("Pochette"), FICHIER("Fichier") }
