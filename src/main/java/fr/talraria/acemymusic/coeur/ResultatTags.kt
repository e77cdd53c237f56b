package fr.talraria.acemymusic.coeur

import kotlinx.serialization.Serializable

/**
 * Résultat d'une recherche de tags : les [propositions] triées, l'état de chaque source
 * interrogée et les alertes d'empreinte du fichier.
 */
@Serializable
data class ResultatTags(
    val propositions: List<PropositionTags>,
    val etats: List<EtatSourceTags>,
    val alertes: List<String> = emptyList(),
)
