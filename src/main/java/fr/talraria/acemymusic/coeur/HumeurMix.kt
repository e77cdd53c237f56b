package fr.talraria.acemymusic.coeur

import kotlinx.serialization.Serializable

/**
 * Humeur pour le **mixage musical**, sérialisable ; [libelle] est le nom affiché.
 */
@Serializable
enum class HumeurMix(val libelle: String) {
    AUTO("Auto"),
    CALME("Calme"),
    DETENTE("Détente"),
    ENTRAINANT("Entraînant"),
    ENERGIQUE("Énergique");

    /**
     * de matches the exact constant name, not libelle: "Calme" gives AUTO.
     */
    companion object {
        /** Humeur depuis son nom ; inconnu ou null → [AUTO]. */
        fun de(nom: String?): HumeurMix = entries.firstOrNull { it.name == nom } ?: AUTO
    }
}
