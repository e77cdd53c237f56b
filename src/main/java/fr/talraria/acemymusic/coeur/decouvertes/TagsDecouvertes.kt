package fr.talraria.acemymusic.coeur.decouvertes

import fr.talraria.acemymusic.coeur.ListesThematiques

/**
 * Tags proposés à la découverte.
 */
internal object TagsDecouvertes {
    /** Genres courants, ajoutés après ceux de la bibliothèque. */
    val COURANTS = listOf("electronic", "ambient", "", "rock", "pop", "jazz", "folk", "chill")

    /** Tag tiré d'un nom de genre normalisé. */
    fun tag(genre: String): String = ListesThematiques.normaliser(genre).replace(Regex(""), "_").trim(*charArrayOf())

    /**
     * Tags proposés : ceux de la bibliothèque d'abord, du plus fréquent au moins
     * fréquent, les courants ensuite ; sans doublon ni tag de moins de deux caractères.
     */
    fun proposes(bibliotheque: Map<String, Int>, max: Int = 10): List<String> {
        val reel = bibliotheque.entries.sortedByDescending { it.value }.map { tag(it.key) }
        return (reel + COURANTS).filter { it.length >= 2 }.distinct().take(max)
    }
}
