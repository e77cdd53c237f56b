package fr.talraria.acemymusic.coeur

/**
 * Vérifications humaines rangées par thème, lues depuis un JSON. Données pures, sans Android.
 *
 * Format (`verifications.json`) :
 * ```
 * { "format": 1,
 *   "themes": [
 *     { "theme": "…", "verifications": [
 *       { …, "faire": "…", "attendu": "…" }
 *     ] }
 *   ] }
 * ```
 * L'identifiant et `faire` sont obligatoires ; `attendu` est facultatif (`""`). Texte vide → liste
 * vide.
 */
object Verifications {

    /** Nom du fichier de vérifications. */
    const val FICHIER = "verifications.json"

    // Forme attendue d'un identifiant de vérification.
    private val IDENTIFIANT = Regex("")

    /**
     * Parse le JSON de vérifications. Dédoublonné sur l'identifiant (premier gagnant). Retourne
     * une liste vide si le texte est vide, n'est pas un objet JSON ou d'un format inconnu.
     */
    fun lire(texte: String?): List<Verification> {
        if (texte.isNullOrBlank()) return emptyList()
        val racine = objet(analyser(texte)) ?: return emptyList()
        val format = entier(racine, "format")
        if (format != null && format != 1L) return emptyList()
        val themes = liste(racine["themes"]).orEmpty().mapNotNull { objet(it) }
        return themes.flatMap { theme ->
            val sous = texte(theme, "theme")?.trim().orEmpty()
            val vérifs = liste(theme["verifications"]).orEmpty().mapNotNull { objet(it) }
            vérifs.mapNotNull { v ->
                val id = texte(v, "")?.trim()?.takeIf { IDENTIFIANT.matches(it) }
                val faire = texte(v, "faire")?.trim()?.takeIf { it.isNotEmpty() }
                if (id == null || faire == null) null
                else Verification(id, sous, faire, texte(v, "attendu")?.trim().orEmpty())
            }
        }.distinctBy { it.id }
    }

    /** Regroupe les vérifications par sous-thème, dans l'ordre de liste. */
    fun parTheme(liste: List<Verification>): List<Pair<String, List<Verification>>> =
        liste.groupBy { it.theme }.toList()
}
