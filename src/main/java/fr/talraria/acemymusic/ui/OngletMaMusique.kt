package fr.talraria.acemymusic.ui

import fr.talraria.acemymusic.coeur.ParcoursMaMusique

/**
 * Distingue les onglets de l'écran Ma musique (Bibliothèque, À compléter, Ménage) et leur libellé.
 */
enum class OngletMaMusique(val libelle: String) { BIBLIOTHEQUE("Bibliothèque"), A_COMPLETER("À compléter"), MENAGE("Ménage") ; companion object { fun depuis(param: String): OngletMaMusique = ParcoursMaMusique.redirection(param).substringBefore('/').let { nom -> entries.firstOrNull { it.name == nom } ?: BIBLIOTHEQUE } }
}
