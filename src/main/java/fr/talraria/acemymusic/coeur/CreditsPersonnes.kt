package fr.talraria.acemymusic.coeur

/**
 * Les crédits d'un album, répartis par rubrique : des [Personne].
 */
data class CreditsPersonnes(
    val auteurs: List<Personne> = emptyList(),
    val compositeurs: List<Personne> = emptyList(),
    val paroliers: List<Personne> = emptyList(),
    val producteurs: List<Personne> = emptyList(),
    val mixage: List<Personne> = emptyList(),
    val ingenieurs: List<Personne> = emptyList()
) {
    /**
     * RUBRIQUES holds exactly the names that rubrique() maps to a field; any other name, including
     * a different case, gets an empty list instead of an error.
     */
    companion object {
        /** Les six rubriques. */
        val RUBRIQUES = listOf(
            "auteurs", "compositeurs", "paroliers", "producteurs", "mixage", "ingenieurs"
        )
    }

    /** La rubrique qui porte ce nom, ou une liste vide si aucune ne le porte. */
    fun rubrique(nom: String): List<Personne> = when (nom) {
        "auteurs" -> auteurs
        "compositeurs" -> compositeurs
        "paroliers" -> paroliers
        "producteurs" -> producteurs
        "mixage" -> mixage
        "ingenieurs" -> ingenieurs
        else -> emptyList()
    }
}
