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
        val racine = analyser(texte)?.objet() ?: return emptyList()
        val format = racine.entier("format")
        if (format != null && format != 1L) return emptyList()
        val themes = racine["themes"]?.liste().orEmpty().mapNotNull { it.objet() }
        return themes.flatMap { theme ->
            val sous = theme.texte("theme")?.trim().orEmpty()
            val vérifs = theme["verifications"]?.liste().orEmpty().mapNotNull { it.objet() }
            vérifs.mapNotNull { v ->
                val id = v.texte("")?.trim()?.takeIf { IDENTIFIANT.matches(it) }
                val faire = v.texte("faire")?.trim()?.takeIf { it.isNotEmpty() }
                if (id == null || faire == null) null
                else Verification(id, sous, faire, v.texte("attendu")?.trim().orEmpty())
            }
        }.distinctBy { it.id }
    }

    /** Regroupe les vérifications par sous-thème, dans l'ordre de liste. */
    fun parTheme(liste: List<Verification>): List<Pair<String, List<Verification>>> =
        liste.groupBy { it.theme }.toList()
}
