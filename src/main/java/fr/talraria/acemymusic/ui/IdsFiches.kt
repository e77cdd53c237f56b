/*
 * Collects the ids of the current entry list into a hash set, so duplicate ids collapse to one.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.runtime.State
import fr.talraria.acemymusic.coeur.FicheBiblio

/** Ids des fiches. */
internal fun IdsFiches(fichesState: State<List<FicheBiblio>>): HashSet<Long> {
    return fichesState.value.map { it.id }.toHashSet()
}
