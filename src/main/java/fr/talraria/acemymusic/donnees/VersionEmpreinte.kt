package fr.talraria.acemymusic.donnees

import fr.talraria.acemymusic.coeur.EntreeFichierAIdentifier
import fr.talraria.acemymusic.coeur.Rattachement
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/** Empreinte des états du dépôt, qui change dès que l'un d'eux change. */
internal fun versionEmpreinte(
    identifiants: Flow<Map<String, Long>>,
    fichiers: Flow<Map<Long, FichierIndexe>>,
    compteur: Flow<Int>,
    aIdentifier: Flow<Map<Long, EntreeFichierAIdentifier>>,
    rattachements: Flow<Triple<List<Rattachement.Attente>, Map<String, Set<Long>>, Set<String>>>,
): Flow<Int> =
    combine(identifiants, fichiers, compteur, aIdentifier, rattachements) { map, map1, i, map2, triple ->
        listOf(map.hashCode(), map1.size, i, map2.hashCode(), triple.hashCode()).hashCode()
    }
