package fr.talraria.acemymusic.protocole

import fr.talraria.acemymusic.coeur.Morceau
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Côté AceMyMusic : la bibliothèque de morceaux donnée au renseignement.
 *
 * Si l'index en mémoire est vide, on attend le chargement de l'index
 * persistant, borné par [delaiMs], avant de relire les morceaux. Le journal
 * indique si l'index a été chargé et la durée réelle de l'attente.
 */
class BibliothequeRecue(
    /** Attend la fin du chargement de l'index persistant. */
    private val attendre: suspend () -> Unit,
    /** Les morceaux, une fois l'attente faite. */
    private val morceaux: () -> List<Morceau>,
    private val delaiMs: Long = DELAI_MS,
    private val horlogeMs: () -> Long = { System.nanoTime() / 1_000_000 },
    private val journal: (String) -> Unit = { },
) {

    suspend fun lire(): List<Morceau> {
        val avant = morceaux()
        // A non-empty in-memory index is returned at once, with no wait and no timing.
        if (avant.isNotEmpty()) {
            journal("bibliothèque : index en mémoire, ${avant.size} morceau(x)")
            return avant
        }
        // Monotonic clock in milliseconds. For example, 6_000_000_000 ns becomes 6000 ms.
        val debut = horlogeMs()
        // withTimeoutOrNull gives null on timeout, so `== true` turns a timeout into false. An
        // exception from attendre other than the timeout still propagates.
        val charge = withTimeoutOrNull(delaiMs) { attendre(); true } == true
        // The tracks are read again even after a timeout, so a partial load returns whatever is
        // already there.
        val trouves = morceaux()
        val duree = horlogeMs() - debut
        journal(
            if (charge) "bibliothèque : index persistant chargé en ${duree} ms, ${trouves.size} morceau(x)"
            else "bibliothèque : index persistant pas chargé après ${duree} ms (limite $delaiMs ms), ${trouves.size} morceau(x)",
        )
        return trouves
    }

    companion object {
        /** Délai maximal d'attente du chargement de l'index, en millisecondes. */
        const val DELAI_MS = 6_000L
    }
}
