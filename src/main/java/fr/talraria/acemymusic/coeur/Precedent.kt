package fr.talraria.acemymusic.coeur

/**
 * La touche « précédent » de la lecture : passé le seuil, elle ramène au début
 * du morceau courant ; en deçà, elle va au morceau d'avant, s'il y en a un.
 */
object Precedent {

    /** En deçà, « précédent » désigne bien le morceau d'avant. */
    const val SEUIL_MS = 3_000L

    enum class Action { RETOUR_DEBUT, TITRE_PRECEDENT }

    /**
     * [aPrecedent] : la lecture a-t-elle un morceau derrière elle ? Sans lui,
     * on revient toujours au début.
     */
    fun decider(positionMs: Long, aPrecedent: Boolean, seuilMs: Long = SEUIL_MS): Action =
        if (aPrecedent && positionMs <= seuilMs) Action.TITRE_PRECEDENT
        else Action.RETOUR_DEBUT
}
