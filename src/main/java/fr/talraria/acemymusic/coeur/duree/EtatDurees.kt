package fr.talraria.acemymusic.coeur.duree

import fr.talraria.acemymusic.coeur.menage.RemplacementDuree
import kotlinx.serialization.Serializable

/** L'état gardé du module Durée : les mesures, les fichiers mis de côté et les remplacements. */
@Serializable
data class EtatDurees(
    val mesures: List<EntreeDuree> = emptyList(),
    val ignores: List<DureeIgnoree> = emptyList(),
    val remplacements: List<RemplacementDuree> = emptyList(),
)
