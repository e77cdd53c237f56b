package fr.talraria.acemymusic.coeur

/**
 * Opérations pures sur la liste des titres écartés : identité par
 * [CleTitre.cleAime] (rapprochement artiste/titre, indépendant de
 * la station). Bornée à [CAPACITE] entrées.
 */
object Ecartes {

    /**
     * Only ecarter applies this bound; rappeler can only shrink the list.
     */
    const val CAPACITE = 5000

    fun cle(artiste: String, titre: String) = CleTitre.cleAime(artiste, titre)

    /** Vrai si ce titre est écarté. */
    fun contient(l: List<TitreEcarte>, artiste: String, titre: String): Boolean {
        val c = cle(artiste, titre)
        return l.any { cle(it.artiste, it.titre) == c }
    }

    /** Clés écartées. */
    fun cles(l: List<TitreEcarte>): Set<String> = l.map { cle(it.artiste, it.titre) }.toSet()

    /** Écarte (un titre déjà écarté est replacé en tête). [le] : instant de l'écart. */
    fun ecarter(l: List<TitreEcarte>, artiste: String, titre: String, le: Long): List<TitreEcarte> {
        // A blank title is never recorded, and the list comes back unchanged.
        if (titre.isBlank()) return l
        // Any earlier entry with the same key is removed first, so each key appears once. Beyond
        // CAPACITE, the oldest entries at the tail are dropped.
        val nouveau = TitreEcarte(artiste, titre, le)
        // L'écart le plus récent en tête.
        return (listOf(nouveau) + rappeler(l, cle(artiste, titre))).take(CAPACITE)
    }

    /** Rappelle (retire) un titre écarté. */
    fun rappeler(l: List<TitreEcarte>, cle: String): List<TitreEcarte> =
        l.filterNot { cle(it.artiste, it.titre) == cle }

    /** Écarts affichables : les plus récents d'abord (un écart sans
     *  horodatage retombe en fin de liste). */
    fun recents(l: List<TitreEcarte>): List<TitreEcarte> =
        l.sortedByDescending { it.le ?: Long.MIN_VALUE }
}
