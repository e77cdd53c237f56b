/*
 * Filters the library entries by the current query and then sorts the result, all on the Default
 * dispatcher so the caller's thread is not blocked.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import fr.talraria.acemymusic.coeur.FicheBiblio
import fr.talraria.acemymusic.coeur.StatsBibliotheque

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Recherche puis tri en arrière-plan. */
internal suspend fun trierFiches(
    tri: TriBibliotheque,
    fiches: State<List<FicheBiblio>>,
    q: MutableState<String>
): List<FicheBiblio> = withContext(Dispatchers.Default) {
    // Search runs first, so `trier` only orders the entries that match `q`.
    tri.trier(StatsBibliotheque.rechercher(fiches.value, q.value))
}
