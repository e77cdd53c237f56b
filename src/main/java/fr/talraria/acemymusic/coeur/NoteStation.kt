/*
 * Holds eight nullable values, each defaulting to null, in a kotlinx.serialization record.
 */
package fr.talraria.acemymusic.coeur

import kotlinx.serialization.Serializable

/**
 * Each property has a default, so decoding input that lacks a field leaves it null.
 */
@Serializable
data class NoteStation(
    val globale: Int? = null,
    val lettre: String? = null,
    val format: Int? = null,
    val infos: Int? = null,
    val transparence: Int? = null,
    val le: String? = null,
    val complet: Int? = null,
    val reserve: String? = null
)
