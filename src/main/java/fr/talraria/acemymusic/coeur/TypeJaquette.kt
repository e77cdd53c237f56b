package fr.talraria.acemymusic.coeur

/**
 * Type de jaquette : pochette de l'album ou logo de l'artiste.
 */
enum class TypeJaquette { POCHETTE, LOGO }
