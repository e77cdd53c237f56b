package fr.talraria.acemymusic.coeur

/**
 * Pourquoi l'utilisateur refuse un visuel.
 */
enum class MotifPochette(val code: String, val libelle: String) {
    /** La pochette appartient à un autre morceau. */
    AUTRE_MORCEAU("autre_morceau", "C'est un autre morceau"),
    /** Bon morceau, mais une autre version. */
    AUTRE_VERSION("autre_version", "C'est une autre version"),
    /** L'image affichée est cassée. */
    CASSEE("image_cassee", "Image cassée"),
    /** Contenu inapproprié. */
    INAPPROPRIEE("inappropriee", "Image inappropriée"),
    /** Le motif ne se classe dans aucune case. */
    AUTRE("autre", "Autre");
}
