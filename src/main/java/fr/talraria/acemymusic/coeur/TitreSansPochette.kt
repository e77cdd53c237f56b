package fr.talraria.acemymusic.coeur

import kotlinx.serialization.Serializable

/**
 * Un titre du catalogue sans pochette d'album connue.
 */
@Serializable
data class TitreSansPochette(val artiste: String, val titre: String, val le: Long = 0)
