package fr.talraria.acemymusic.coeur.humeur

import fr.talraria.acemymusic.coeur.TitreEcarte
import kotlinx.serialization.Serializable

/**
 * Titres écartés des stations de l'humeur.
 *
 * [toutes] garde la liste plate des écarts, [parHumeur] les écarts rangés
 * par station.
 *
 * [migre] est un drapeau d'état enregistré avec les écarts.
 */
@Serializable
data class ExclusionsHumeur(
    val toutes: List<TitreEcarte> = emptyList(),
    val parHumeur: Map<String, List<TitreEcarte>> = emptyMap(),
    val migre: Boolean = false,
)
