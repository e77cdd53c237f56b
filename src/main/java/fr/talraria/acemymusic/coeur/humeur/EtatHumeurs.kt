package fr.talraria.acemymusic.coeur.humeur

import kotlinx.serialization.Serializable

/**
 * État global de la feature : toutes les humeurs perso + la dernière humeur
 * + les humeurs masquées.
 */
@Serializable
data class EtatHumeurs(
    val perso: List<Humeur> = emptyList(),
    val derniere: String? = null,
    val masquees: Set<String> = emptySet(),
)
