package fr.talraria.acemymusic.coeur

/**
 * **Pagination client des listes affichées.** L'affichage suit un découpage en pages par le bouton
 * « Afficher plus ». Le compte des entrées visibles dérive d'un nombre de pages (incrémenté au clic).
 */
object Pagination {
    /** Taille de page par défaut. */
    const val PAGE = 50

    /** Nombre d'entrées à montrer après `pages` pages, plafonné au `total` disponible. */
    fun visibles(total: Int, pages: Int, page: Int = PAGE): Int = minOf(total, page * pages.coerceAtLeast(1)).coerceAtLeast(0)

    /** Les entrées visibles d'une liste complète (jamais plus que chargé). */
    fun <T> page(
        l: List<T>,
        pages: Int,
        page: Int = PAGE,
    ): List<T> = l.subList(0, visibles(l.size, pages, page))

    /** Entrées encore restantes après `pages` pages. */
    fun restants(total: Int, pages: Int, page: Int = PAGE): Int = total - visibles(total, pages, page)

    /** Libellé du bouton : « Afficher plus (N sur X restant) » — les prochaines N sur ceux qui restent. */
    fun libelle(total: Int, pages: Int, page: Int = PAGE): String {
        val restants = restants(total, pages, page)
        // Shows the next batch, capped by what remains. With total 120, pages 2 and page 50, 100
        // are visible and the label reads "Afficher plus (20 sur 20 restants)". The plural "s"
        // appears only above 1, so 0 remaining reads "restant".
        return "Afficher plus (${minOf(restants, page)} sur $restants restant${if (restants > 1) "s" else ""})"
    }

    /**
     * Scroll infini : charger la page suivante dès que le bas approche — dernier affiché à `marge`
     * lignes de la fin des entrées déjà montrées, sans dépasser le total.
     */
    fun aCharger(dernier: Int, montres: Int, total: Int, marge: Int = 10): Boolean = montres < total && dernier >= montres - marge
}
