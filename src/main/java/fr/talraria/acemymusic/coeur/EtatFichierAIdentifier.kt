package fr.talraria.acemymusic.coeur

/** Cycle de vie d'un fichier "à identifier". Code inconnu → A_IDENTIFIER. */
enum class EtatFichierAIdentifier(val code: String) {
    /**
     * The stored code "a_corriger" differs from the constant name, and depuisCode matches it.
     */
    A_IDENTIFIER("a_corriger"),
    IGNORE("ignore"),
    CORRIGE("corrige");

    companion object {
        fun depuisCode(c: String): EtatFichierAIdentifier =
            entries.firstOrNull { it.code == c } ?: A_IDENTIFIER
    }
}
