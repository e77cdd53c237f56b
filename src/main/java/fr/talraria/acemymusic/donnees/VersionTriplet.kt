package fr.talraria.acemymusic.donnees

import fr.talraria.acemymusic.coeur.Rattachement
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/** Regroupe les trois états de rattachement en un seul triplet. */
internal fun versionTriplet(
    attentes: Flow<List<Rattachement.Attente>>,
    associations: Flow<Map<String, Set<Long>>>,
    exclus: Flow<Set<String>>,
): Flow<Triple<List<Rattachement.Attente>, Map<String, Set<Long>>, Set<String>>> =
    combine(attentes, associations, exclus) { list, map, set -> Triple(list, map, set) }
