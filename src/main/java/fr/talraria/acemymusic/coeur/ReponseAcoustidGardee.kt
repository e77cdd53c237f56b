package fr.talraria.acemymusic.coeur

import kotlinx.serialization.Serializable

/**
 * Serializable so that a kept response can be written out and read back.
 */
@Serializable
data class ReponseAcoustidGardee(
    /** Instant de prise de la réponse. */
    val le: Long,
    val corps: String,
)
