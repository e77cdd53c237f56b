package fr.talraria.acemymusic.coeur

/**
 * Données d'appairage avec le PC : hôte, port, empreinte, jeton et nom du PC.
 */
data class TexteAppairage(
    val hote: String,
    val port: Int,
    val empreinte: String,
    val jeton: String,
    val nomPc: String,
)
