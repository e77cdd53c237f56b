package fr.talraria.acemymusic.coeur.humeur

/**
 * Une liste construite pour une humeur : ses fiches, leurs rangs par clé
 * et un écart en secondes.
 */
data class ListeHumeur(
    val titres: List<FicheHumeur>,
    val rangs: Map<Long, Int> = emptyMap(),
    val ecartS: Long = 0,
)
