package fr.talraria.acemymusic.coeur

import kotlinx.serialization.Serializable

/**
 * Une entrée de la bibliothèque recensée : le morceau, ou la trace d'un
 * fichier introuvable.
 */
@Serializable
data class EntreeMorceau(
    val infos: InfosMorceau? = null,
    val introuvable: Boolean = false,
    /** Date de ce relevé. */
    val le: Long = 0,
    /** Règle appliquée pour lire ce fichier-là. */
    val regle: Int = 1,
    val artiste: String = "",
    val titre: String = ""
)
