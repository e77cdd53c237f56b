package fr.talraria.acemymusic.coeur

import kotlinx.serialization.Serializable

/**
 * Un titre de la file d'une [EcouteLocale] : son identifiant, sa taille et sa durée (pour le
 * retrouver s'il a changé d'identifiant) et sa clé audio si elle est connue.
 */
@Serializable
data class FichierRepris(
    val id: Long,
    val taille: Long,
    val duree: Long,
    val cle: String? = null,
)
