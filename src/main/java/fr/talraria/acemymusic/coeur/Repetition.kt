package fr.talraria.acemymusic.coeur

/**
 * Le réglage de répétition du lecteur.
 */
enum class Repetition(val libelle: String) {
    AUCUNE("Répétition : non"),
    LISTE("Répéter la liste"),
    TITRE("Répéter le titre");

    /** Réglage suivant dans le cycle ; sans liste, on passe directement au titre. */
    fun suivante(parListe: Boolean): Repetition = when (this) {
        // Without a list, LISTE is skipped and the cycle is AUCUNE, TITRE, AUCUNE.
        AUCUNE -> if (parListe) LISTE else TITRE
        LISTE -> TITRE
        TITRE -> AUCUNE
    }
}
