package fr.talraria.acemymusic.coeur.menage

import kotlinx.serialization.Serializable

/**
 * Ce qu'une durée a remplacé, noté pour qu'on puisse le reprendre.
 */
@Serializable
data class RemplacementDuree(
    val ancien: Long,
    val cle: String,
    val le: Long,
    val cleAudio: String? = null,
)
