package fr.talraria.acemymusic.coeur

/**
 * Réglages de l'enchaînement, portés par l'écosystème.
 *
 * @param enchainer bascule maîtresse de l'enchaînement.
 * @param fonduS durée du fondu en secondes.
 * @param tempo tient compte du tempo des morceaux ; en mode
 * [StyleEnchainement.DJ], il fait suivre le tempo ([suitTempo]).
 * @param blancs traitement des blancs entre les morceaux.
 * @param passagesParles traitement des passages parlés.
 * @param style la manière d'enchaîner ([StyleEnchainement]).
 * @param ordreMusical classe les pistes selon leur ordre musical.
 * @param mode règle de choix d'une piste à l'autre ([ModeEnchainement]).
 * @param superposition sens de la superposition ([Superposition]).
 */
data class ReglagesEnchainement(
    val enchainer: Boolean = true,
    val fonduS: Double = FONDU_DEFAUT,
    val tempo: Boolean = true,
    val blancs: Boolean = true,
    val passagesParles: Boolean = true,
    val style: StyleEnchainement = StyleEnchainement.RADIO,
    val ordreMusical: Boolean = false,
    val mode: ModeEnchainement = ModeEnchainement.TEMPO,
    val superposition: Superposition = Superposition.NORMALE,
) {

    /** Vrai si le réglage [tempo] est actif et que le style est [StyleEnchainement.DJ]. */
    val suitTempo: Boolean get() = tempo && style == StyleEnchainement.DJ

    /** Vrai si la suite se choisit par le tempo : quand [suitTempo] est vrai ou que
     * [mode] vaut [ModeEnchainement.TEMPO]. */
    val choisitParTempo: Boolean get() = suitTempo || mode == ModeEnchainement.TEMPO

    companion object {
        /** Bornes et valeur par défaut de la durée du fondu, en secondes. */
        const val FONDU_MIN = 2.0
        /**
         * The accepted fade range is 2.0 to 20.0 seconds inclusive, and FONDU_MIN must stay below
         * FONDU_MAX.
         */
        const val FONDU_MAX = 20.0
        /**
         * FONDU_DEFAUT is also the default for fonduS, so a default instance gets a 6-second fade,
         * inside the 2–20 range (2 ≤ 6 ≤ 20); changing it moves both.
         */
        const val FONDU_DEFAUT = 6.0
    }
}
