package fr.talraria.acemymusic.coeur

import kotlinx.serialization.Serializable

/**
 * Une pochette exclue, repérée par [cle].
 *
 * Le triplet `(artiste, titre, url)` et les identifiants [mbidRelease] / [mbidReleaseGroup]
 * décrivent la pochette concernée ; [motif] précise éventuellement la raison.
 */
@Serializable
data class ExclusionPochette(
    val cle: String,
    val artiste: String = "",
    val titre: String = "",
    val url: String? = null,
    val mbidRelease: String? = null,
    val mbidReleaseGroup: String? = null,
    val motif: String? = null,
    val le: Long = 0,
)
