package fr.talraria.contrat.mymusic1

/**
 * Ce que me demande la machine relais après un événement [MachineRelais]. L'appelant transmet
 * ces ordres au système (focus audio, média).
 */
sealed interface ActionRelais {
    /** Demander le focus audio à l'OS. */
    data object DemanderFocus : ActionRelais

    /** Abandonner le focus audio (ex. à l'arrêt du relais). */
    data object AbandonnerFocus : ActionRelais

    /** Passer le média en lecture, avec un fondu entrant de [dureeMs] millisecondes. */
    data class FonduEntrant(val dureeMs: Int) : ActionRelais

    /** Baisser le média, avec un fondu sortant de [dureeMs] ms ; une fois le fondu fini,
     * l'appelant signale [MachineRelais.fonduSortantTermine]. */
    data class FonduSortant(val dureeMs: Int) : ActionRelais

    /** Mettre en pause le média, après un fondu sortant terminé. */
    data object Pause : ActionRelais

    /** Aucun travail à faire. */
    data object Rien : ActionRelais
}
