package fr.talraria.acemymusic.coeur

/**
 * Un fichier à identifier : son id, pourquoi, et son état de traitement.
 * [enFile] = encore à traiter (état A_IDENTIFIER et au moins une raison).
 */
data class EntreeFichierAIdentifier(
    val id: Long,
    val raisons: Set<RaisonFichierAIdentifier>,
    val etat: EtatFichierAIdentifier,
    val le: Long,
) {
    /**
     * An entry still in A_IDENTIFIER but with no reason left stays out of the queue.
     */
    val enFile get() = etat == EtatFichierAIdentifier.A_IDENTIFIER && raisons.isNotEmpty()
}
