package fr.talraria.acemymusic.coeur

import kotlinx.serialization.Serializable

/**
 * Un fichier renommé ou déplacé : son nom et son dossier avant et après,
 * avec sa date et la série à laquelle il se rattache.
 */
@Serializable
data class Deplacement(
    val id: Long,
    val nomAvant: String,
    val dossierAvant: String,
    val nomApres: String,
    val dossierApres: String,
    val le: Long = 0L,
    val serie: Long = 0L,
)
