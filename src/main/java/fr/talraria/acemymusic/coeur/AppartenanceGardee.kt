package fr.talraria.acemymusic.coeur

import kotlinx.serialization.Serializable

/**
 * L'appartenance : ce que l'acoustique a renvoyé pour ce fichier-là, gardé
 * avec le moment de la réponse.
 */
@Serializable
data class AppartenanceGardee(
    /** À quel moment les propositions ont été renvoyées. */
    val le: Long,
    /**
     * Les propositions renvoyées à ce moment-là. Vide : rien ne convainc sur ce
     * fichier-là ; c'est mémorisé aussi, car cela est un résultat.
     */
    val propositions: List<PropositionAcoustid>,
)
