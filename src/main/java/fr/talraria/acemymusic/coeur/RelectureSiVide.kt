package fr.talraria.acemymusic.coeur

/**
 * Charge une liste ; si elle revient vide, relit une fois puis recharge.
 */
object RelectureSiVide {
    suspend fun <T> resoudre(charge: suspend () -> List<T>, relire: suspend () -> Unit): List<T> {
        val premiere = charge()
        // A second empty load is returned as is, with no further reread.
        if (premiere.isNotEmpty()) return premiere
        relire()
        return charge()
    }
}
