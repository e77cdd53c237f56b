package fr.talraria.acemymusic.donnees

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Recherches de pochette lancées en tâche de fond, bornées à [paralleles]
 * recherches simultanées. Chaque clé n'est recherchée qu'une fois.
 */
class RecherchesCartes(
    private val paralleles: Int = PARALLELES,
    /** Recherche lancée pour chaque clé demandée pour la première fois. */
    private val chercher: suspend (artiste: String, titre: String) -> Unit,
) {

    private val demandes = ConcurrentHashMap.newKeySet<String>()
    /**
     * Semaphore requires paralleles to be greater than zero.
     */
    private val places = Semaphore(paralleles)

    /** Ce titre a-t-il déjà eu sa recherche demandée. */
    fun dejaDemande(cle: String): Boolean = cle in demandes

    /**
     * Demande la pochette de [cle]. True si cet appel a déclenché la recherche,
     * false si elle était déjà demandée.
     *
     * Sous annulation, la clé est retirée pour qu'une demande ultérieure puisse
     * relancer la recherche.
     */
    @Suppress("TooGenericExceptionCaught") // c'est une recherche d'affichage
    suspend fun demander(cle: String, artiste: String, titre: String): Boolean {
        // The set add is atomic, so among concurrent callers with the same key only one runs the
        // search.
        if (!demandes.add(cle)) return false
        try {
            // Callers beyond paralleles suspend here; the key is already claimed while they wait.
            places.withPermit { chercher(artiste, titre) }
        } catch (annulee: CancellationException) {
            demandes.remove(cle)
            throw annulee
        } catch (_: Exception) {
            // Un échec de recherche est ignoré ; la clé reste marquée comme demandée.
        }
        // Also true when the search failed, since the key stays claimed.
        return true
    }

    companion object {
        const val ATTENTE_VISIBLE_MS = 600L

        /** Nombre de recherches simultanées par défaut. */
        const val PARALLELES = 2
    }
}
