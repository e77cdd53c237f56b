package fr.talraria.acemymusic.ui

/**
 * Type de contenu par défaut des lignes de la liste : aucun.
 */
private val LotAvecApercuNoContentType: (Any?) -> Any? = { null }
