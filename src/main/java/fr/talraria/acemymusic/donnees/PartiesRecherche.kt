package fr.talraria.acemymusic.donnees

import fr.talraria.acemymusic.coeur.EtatSourceTags
import fr.talraria.acemymusic.coeur.RequeteTags
import fr.talraria.acemymusic.coeur.ResultatTags
import fr.talraria.acemymusic.coeur.SourcesTags
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking

/**
 * Chaque source est interrogée à part, en parallèle sur IO ; ses pages sont lues par
 * [DepotCorrections.lireSource] avec le jeton Discogs.
 */
internal suspend fun partiesRecherche(
    etats: List<EtatSourceTags>,
    q: RequeteTags,
    corrections: DepotCorrections,
    discogs: DepotCorrections.EtatDiscogs,
): List<ResultatTags> = coroutineScope {
    // Each source gets its own async. Results keep the order of etats, and a failure in one source
    // cancels the others.
    etats.map { etat ->
        async(Dispatchers.IO) {
            // runBlocking holds the IO thread until each page read returns.
            SourcesTags.rechercher(q, listOf(etat)) { source, url -> runBlocking { corrections.lireSource(source, url, discogs.jeton) } }
        }
    }.awaitAll()
}
