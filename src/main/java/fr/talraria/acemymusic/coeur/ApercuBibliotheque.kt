package fr.talraria.acemymusic.coeur

/**
 * Logique de l'aperçu de la bibliothèque d'accueil : choix des éléments récents et
 * libellés français.
 */
object ApercuBibliotheque {
    /** Libellé de la section bibliothèque. */
    const val LIBELLE = "Ma bibliothèque"

    /** Nombre de pochettes retenues pour la mosaïque. */
    const val POCHETTES = 4

    /** Nombre de titres, formulé en français. */
    fun nombre(n: Int): String = when {
        // Negative counts also read "aucun titre".
        n <= 0 -> "aucun titre"
        n == 1 -> "1 titre"
        else -> "${milliers(n)} titres"
    }

    /** Séparateur français insécable des grands nombres. */
    fun milliers(n: Int): String = buildString {
        // A narrow no-break space goes every three digits from the right: 1234567 gives "1 234
        // 567". The sign is never followed by a space: -123456 gives "-123 456".
        n.toString().forEachIndexed { i, c ->
            if (i > 0 && (n.toString().length - i) % 3 == 0 && c != '-') {
                if (getOrNull(length - 1) != '-') append('\u202F')
            }
            append(c)
        }
    }

    /**
     * Les [n] éléments les plus récents selon [date], du plus récent au plus ancien. Ne garde
     * que les premiers éléments nécessaires, sans trier toute la liste.
     */
    fun <T> plusRecents(
        l: Iterable<T>,
        n: Int = POCHETTES,
        date: (T) -> Long,
    ): List<T> {
        if (n <= 0) return emptyList()
        val top = ArrayList<Pair<T, Long>>(n + 1)
        for (x in l) {
            val d = date(x)
            // When the list is full, a date equal to the oldest kept one is skipped, so the item
            // seen first wins the tie.
            if (top.size == n && d <= top[n - 1].second) continue
            // Plus récent que le pire retenu (ou place libre) : on insère.
            var i = top.size
            // Inserting after equal dates keeps encounter order among ties.
            while (i > 0 && top[i - 1].second < d) i--
            top.add(i, x to d)
            // Capacity n+1 allows this one-element overflow before trimming.
            if (top.size > n) top.removeAt(n)
        }
        return top.map { it.first }
    }
}
