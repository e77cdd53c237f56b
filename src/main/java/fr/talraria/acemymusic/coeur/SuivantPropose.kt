package fr.talraria.acemymusic.coeur

/** Indique s'il existe un morceau suivant à proposer. */
object SuivantPropose {

    /**
     * Vrai si une préparation est en cours, ou si la file à venir contient
     * un morceau non nul différent du morceau courant.
     */
    fun file(
        courant: Long?,
        aVenir: List<Long?>,
        enPreparation: Boolean = false,
    ): Boolean =
        enPreparation || aVenir.any { it != null && it != courant }
}
