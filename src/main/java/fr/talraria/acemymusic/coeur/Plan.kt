package fr.talraria.acemymusic.coeur

/**
 * Le PLAN d’une transition : où commence le fondu, sa durée, le départ et la vitesse
 * de l’entrant, le calage en phase, et éventuellement la règle et le calage retenus,
 * ou un repli.
 */
data class Plan(
    /** Où s’amorce le FONDU dans le sortant. */
    val debutFonduMs: Long,
    val dureeMs: Long,
    /** Départ de l’ENTRANT, ou null. */
    val departEntrantMs: Long?,
    /** Vitesse de l’ENTRANT. */
    val vitesseEntrant: Double,
    /** VRAI si l’entrant doit être calé en PHASE. */
    val calerPhase: Boolean,
    /** La règle d’enchaînement retenue, si elle existe. */
    val regle: RegleEnchainement.Plan? = null,
    /** Le calage d’onsets retenu, s’il existe. */
    val calage: CaleTempo.Calage? = null,
    /** VRAI quand le plan est un repli. */
    val repli: Boolean = false,
)
