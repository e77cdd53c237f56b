package fr.talraria.acemymusic.coeur

/**
 * Durée du recouvrement entre deux titres, exprimée en nombre de temps,
 * avec une durée de repli en secondes.
 */
enum class Superposition(
    val code: String,
    val libelle: String,
    /** Nombre de temps du recouvrement. */
    val temps: Int,
    /** Durée de repli en secondes. */
    val secondes: Double,
) {
    /**
     * Codes are what de() matches. Renaming one makes stored values fall back to NORMALE.
     */
    COURTE("courte", "Courte", temps = 16, secondes = 4.0),
    NORMALE("normale", "Normale", temps = 32, secondes = 8.0),
    LONGUE("longue", "Longue", temps = 64, secondes = 14.0);

    companion object {
        /** Code inconnu → Normale. */
        fun de(code: String?): Superposition =
            entries.find { it.code == code } ?: NORMALE
    }
}
