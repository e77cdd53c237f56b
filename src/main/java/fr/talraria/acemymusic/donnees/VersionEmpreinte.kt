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
        // Only what names and places each file counts, as in IndexMusiqueLocale.signatureFichiers:
        // play counts and analysis results, written at every play, leave the fingerprint as it is.
        val fiches = fichiersLus.values.sumOf {
            java.util.Objects.hash(it.id, it.uri, it.nom, it.dossier, it.artiste, it.titre, it.album, it.dureeMs, it.taille, it.modifie)
        }
        listOf(identifiantsLus.hashCode(), fichiersLus.size + fiches, compteurLu, aIdentifierLus.hashCode(), rattachementsLus.hashCode()).hashCode()
    }
