package fr.talraria.acemymusic.coeur

/**
 * Quand l'écran reste allumé.
 *
 *   - JAMAIS  : l'écran s'éteint comme d'habitude.
 *   - LECTURE : allumé seulement sur l'écran « Lecture ».
 *   - TOUJOURS: allumé dès que l'appli est au premier plan.
 */
enum class ModeEcranAllume(val code: String, val libelle: String) {
    JAMAIS("jamais", "Jamais"),
    LECTURE("lecture", "Seulement sur l'écran Lecture"),
    TOUJOURS("toujours", "Toujours quand l'appli est au premier plan");

    /**
     * A null or unrecognised code falls back to JAMAIS, so a bad value never keeps the screen on.
     */
    companion object {
        /** Code inconnu → JAMAIS. */
        fun de(code: String?): ModeEcranAllume =
            entries.firstOrNull { it.code == code } ?: JAMAIS
    }
}
