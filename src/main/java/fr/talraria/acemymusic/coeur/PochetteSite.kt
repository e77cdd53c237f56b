package fr.talraria.acemymusic.coeur

import kotlinx.serialization.Serializable

/**
 * Pochette associée à une URL de page.
 */
@Serializable
data class PochetteSite(val url: String, val le: Long)
