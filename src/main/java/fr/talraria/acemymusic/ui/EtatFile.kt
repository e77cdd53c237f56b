package fr.talraria.acemymusic.ui

import fr.talraria.acemymusic.coeur.Repetition

/**
 * État de la file d'attente : ses [entrees], le mode de [repetition],
 * l'avance par liste [parListe] et l'indicateur [finDeListe].
 */
data class EtatFile(
    val entrees: List<EntreeFile> = emptyList(),
    val repetition: Repetition = Repetition.AUCUNE,
    val parListe: Boolean = false,
    /** La liste en cours est arrivée à sa fin. */
    val finDeListe: Boolean = false,
)
