package fr.talraria.acemymusic.coeur

/**
 * Ensemble des éléments restant à transférer, une FILE par sens et par type (audio / couverture).
 * Pur (sans android).
 */
data class DemandesTransfert(
    val versAppareil: List<String> = emptyList(),
    val versPc: List<String> = emptyList(),
    /** Couvertures à transférer vers l'appareil. */
    val imagesVersAppareil: List<String> = emptyList(),
    /** Couvertures à transférer vers le PC. */
    val imagesVersPc: List<String> = emptyList(),
) {
    /** Vrai si rien n'est en attente de transfert, dans aucun sens. */
    val vide: Boolean
        get() = versAppareil.isEmpty() &&
            versPc.isEmpty() &&
            imagesVersAppareil.isEmpty() &&
            imagesVersPc.isEmpty()
}
