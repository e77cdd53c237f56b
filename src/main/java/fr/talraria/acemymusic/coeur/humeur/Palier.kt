package fr.talraria.acemymusic.coeur.humeur

import kotlinx.serialization.Serializable

/**
 * Serializable, so renaming type or valeurs changes the stored field names.
 */
@Serializable
data class Palier(
    val type: TypePalier,
    /** Données du palier, à lire selon son [type]. */
    val valeurs: List<String>
)
