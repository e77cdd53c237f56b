/*
 * Immutable serializable record of one jaquette entry: url, fichier, taille, type, three Long
 * values and two optional strings.
 */
package fr.talraria.acemymusic.coeur

import kotlinx.serialization.Serializable

/**
 * Because of their defaults, decoding accepts input without type, etag or modifiee.
 */
@Serializable
data class EntreeJaquette(
    val url: String,
    val fichier: String,
    val taille: Long,
    val type: TypeJaquette = TypeJaquette.POCHETTE,
    val recue: Long,
    val validee: Long,
    val acces: Long,
    val etag: String? = null,
    val modifiee: String? = null,
)
