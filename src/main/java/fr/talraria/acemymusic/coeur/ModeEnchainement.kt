/*
 * Lists the four ways one track hands over to the next. Each mode has a stored code, a label and
 * an explanation text. The companion maps a saved code back to its mode, and analyseLeSon tells
 * which modes need the sound analysis.
 */
package fr.talraria.acemymusic.coeur

/**
 * Comment deux pistes s'enchaînent.
 */
enum class ModeEnchainement(val code: String, val libelle: String, val explication: String) {
    /**
     * TEMPO and INTELLIGENT are the only modes whose analyseLeSon is true.
     */
    TEMPO(
        "tempo",
        "Calé sur le tempo",
        "Quand les deux tempos sont compatibles (à 8 % près), le morceau " +
            "suivant prend le tempo de celui qui finit, entre sur un temps " +
            "et se fond sur des mesures entières (la « Superposition » " +
            "règle leur nombre), puis revient doucement à son tempo. Sinon, " +
            "enchaînement Intelligent.",
    ),
    INTELLIGENT(
        "intelligent",
        "Intelligent",
        "Silences coupés, fondu de fin du morceau respecté, fin nette " +
            "enchaînée sec ou en fondu court, queue réverbérée laissée " +
            "respirer, départ calé sur un temps quand les tempos sont " +
            "proches. Un fichier pas encore analysé garde le fondu fixe.",
    ),
    FIXE(
        "fixe",
        "Fondu fixe",
        "L'ancien fondu enchaîné : durée réglable et style Simple, Radio " +
            "ou DJ.",
    ),
    /**
     * FIXE and SANS report analyseLeSon as false.
     */
    SANS(
        "sans",
        "Sans fondu",
        "Le morceau suivant part à la fin du précédent, silences coupés.",
    );

    /** Le mode a-t-il besoin de l'analyse du son ? */
    val analyseLeSon: Boolean get() = this == TEMPO || this == INTELLIGENT

    /**
     * Unlike ModeEcranAllume.de, there is no default here: an unknown or null code gives null, so
     * the caller chooses the fallback.
     */
    companion object {
        /** Code inconnu → null. */
        fun de(code: String?): ModeEnchainement? = entries.firstOrNull { it.code == code }
    }
}
