package fr.talraria.acemymusic.coeur

/**
 * Three separate lists. The constructor checks nothing about overlap between them.
 */
data class SelectionMaRadio(
    /** Morceaux aimés retenus. */
    val aimes: List<Morceau>,
    /** Autres morceaux. */
    val reste: List<Morceau>,
    /** Titres aimés manquants. */
    val manquants: List<TitreAime>,
)
