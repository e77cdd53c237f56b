package fr.talraria.acemymusic.coeur

/**
 * Aperçu de la pochette proposée par tag : URL de la grande variante et légende.
 */
object ApercuPochette {

    /** Variante grande d'une vignette Cover Art Archive canonique, sinon l'URL telle quelle. */
    fun grande(url: String): String =
        VIGNETTE_CAA.find(url)?.let { "${it.groupValues[1]}-500" } ?: url

    /**
     * Légende « 500×500 · Cover Art Archive ». Compositionnelle : chaque élément absent
     * disparaît avec son séparateur, sans produire de morceau vide.
     */
    fun legende(largeur: Int?, hauteur: Int?, domaine: String?): String {
        // Both sides are needed; with only one, the dimensions are left out.
        val dimensions = if (largeur != null && hauteur != null) "$largeur×$hauteur" else null
        // A blank domain counts as absent; with nothing present the result is "".
        val source = domaine?.takeIf { it.isNotBlank() }
        return listOfNotNull(dimensions, source).joinToString(" · ")
    }

    /**
     * Only exact https front-250 thumbnails match. Query strings or other sizes are returned
     * unchanged by grande.
     */
    private val VIGNETTE_CAA = Regex(
        "^(https://coverartarchive\\.org/(?:release|release-group)/[^/]+/front)-250$",
    )
}
