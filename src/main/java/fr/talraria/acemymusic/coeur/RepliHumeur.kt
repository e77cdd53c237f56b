package fr.talraria.acemymusic.coeur

/**
 * Filtre des titres selon leur poids, en desserrant le seuil d'un cran
 * tant qu'il en reste trop peu.
 */
object RepliHumeur {

    val SEUILS = listOf(0.75, 0.55, 0.35, 0.0)

    /** Le nombre de titres à retenir au moins. */
    const val MINIMUM = 30

    /**
     * Rend la liste telle quelle si elle est assez courte ; sinon garde les
     * titres au-dessus du premier seuil qui en retient au moins [minimum],
     * ou du dernier seuil.
     */
    fun <T> retenir(items: List<T>, minimum: Int = MINIMUM, poids: (T) -> Double): List<T> {
        if (items.size <= minimum) return items
        // Each weight is computed once, not once per threshold.
        val notes = items.map { it to poids(it) }
        for (seuil in SEUILS) {
            val retenus = notes.filter { it.second >= seuil }
            // The last threshold, 0.0, is kept even below minimum; titles with negative weight are
            // still dropped.
            if (retenus.size >= minimum || seuil == SEUILS.last()) return retenus.map { it.first }
        }
        return items
    }
}
