package fr.talraria.acemymusic.coeur

import kotlinx.serialization.Serializable

/**
 * Un titre écarté pour une raison technique sur une station.
 *
 * @param station station concernée.
 * @param cle clé artiste/titre.
 * @param artiste artiste.
 * @param titre titre.
 * @param le instant de l'écart.
 */
@Serializable
data class EcartTechnique(val station: String, val cle: String, val artiste: String, val titre: String, val le: Long)
