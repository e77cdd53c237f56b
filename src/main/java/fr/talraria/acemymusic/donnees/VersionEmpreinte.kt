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
    combine(identifiants, fichiers, compteur, aIdentifier, rattachements) { identifiantsLus, fichiersLus, compteurLu, aIdentifierLus, rattachementsLus ->
        // Only what names and places each file counts: play counts and analysis results, written at
        // every play, leave the fingerprint as it is.
        listOf(identifiantsLus.hashCode(), signatureFiches(fichiersLus), compteurLu, aIdentifierLus.hashCode(), rattachementsLus.hashCode()).hashCode()
    }
