package fr.talraria.acemymusic.coeur

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from decoded data.
 */
@Serializable
data class PochetteChoisie(
    val artiste: String,
    val titre: String,
    /** Provenance lisible. */
    val origine: String? = null,
    /** Date du choix. */
    val le: Long = 0,
    /** Moteur d'origine (ex. [PochetteAuto.SOURCE]). */
    val source: String? = null
)
