package fr.talraria.acemymusic.coeur

import kotlinx.serialization.Serializable

/**
 * Un titre « coup de cœur ».
 * - [youtube] : l'identifiant YouTube éventuel (null si absent),
 * - [youtubeAuto] : indicateur lié au clip YouTube,
 * - [pisteProposee] : éventuelle piste proposée.
 */
@Serializable
data class TitreAime(
    val artiste: String,
    val titre: String,
    val stationId: String,
    val stationNom: String,
    val le: Long,
    val jaquette: String? = null,
    val youtube: String? = null,
    val youtubeAuto: Boolean = false,
    val pisteProposee: String? = null,
) {
    /**
     * Recomputed on each read from artiste and titre only, never station or date; having no
     * backing field, it is not serialized.
     */
    val cle: String get() = Normalisation.cleAime(artiste, titre)
}
