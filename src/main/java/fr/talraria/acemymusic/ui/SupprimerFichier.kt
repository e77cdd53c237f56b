package fr.talraria.acemymusic.ui

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Demandes de suppression de fichiers, partagées entre écrans sans les coupler.
 */
object SupprimerFichier {
    /** Ids demandés à être supprimés, sans doublons ; `null` tant qu'il n'y a pas de demande. */
    val demande: MutableStateFlow<List<Long>?> = MutableStateFlow(null)

    fun demander(ids: Collection<Long>) {
        // An empty request keeps the previous value; duplicates drop in first-seen order, so [3,
        // 1, 3] gives [3, 1].
        if (ids.isNotEmpty()) demande.value = ids.distinct()
    }
}
