/*
 * Describes a serializable named list of TitreListe entries, with two Long fields defaulting to
 * zero.
 */
package fr.talraria.acemymusic.coeur

import kotlinx.serialization.Serializable

/**
 * When decoding, any property missing from the input takes its default value.
 */
@Serializable
data class ListePerso(
    val id: String,
    val nom: String,
    val titres: List<TitreListe> = emptyList(),
    val creee: Long = 0L,
    val modifiee: Long = 0L
)
