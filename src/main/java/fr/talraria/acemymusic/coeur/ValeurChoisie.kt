package fr.talraria.acemymusic.coeur

/**
 * Une valeur retenue et la source d'où elle vient.
 *
 * @param valeur la valeur retenue
 * @param origine étiquette de la source, ou null
 */
data class ValeurChoisie(val valeur: Any?, val origine: String?)
