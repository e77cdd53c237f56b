package fr.talraria.acemymusic.coeur

import kotlinx.serialization.Serializable

/**
 * Entrée sérialisable : une ou plusieurs pistes ([urls]) ou une seule ([url]),
 * avec son horodatage [le] et son compteur [requete] (1 par défaut).
 */
@Serializable
data class EntreeAuto(
    val urls: List<String> = emptyList(),
    val url: String? = null,
    val le: Long = 0,
    val requete: Int = 1,
)
