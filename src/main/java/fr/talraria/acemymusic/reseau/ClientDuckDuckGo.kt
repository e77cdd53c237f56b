/*
 * Searches DuckDuckGo images for an artist and title in two HTTP steps: a page fetch yields a
 * token, then a JSON fetch using that token yields results, which DuckDuckGoImages parses. The
 * token is cached with its query and fetch time, and reused for the same query within five
 * minutes. A refused results request clears the cache. Both requests in chercher first wait on one
 * shared Limiteur. The transport, clock and wait are injectable.
 */
package fr.talraria.acemymusic.reseau

import fr.talraria.acemymusic.coeur.DuckDuckGoImages
import fr.talraria.acemymusic.coeur.ImageTrouvee
import fr.talraria.acemymusic.coeur.Limiteur
import fr.talraria.acemymusic.coeur.PochetteManuelle
import java.io.File
import kotlinx.coroutines.delay

/**
 * Client de la recherche d'images de DuckDuckGo.
 *
 * Deux requêtes : une qui ramène le jeton de la page, une autre qui ramène
 * les résultats.
 *
 * Le jeton est gardé cinq minutes ; un refus l'efface.
 */
class ClientDuckDuckGo(
    private val transport: suspend (url: String, accept: String, referer: String?) -> Reponse = { url, accept, referer ->
        Http.get(url, accepte = accept, referer = referer)
    },
    private val horloge: () -> Long = System::currentTimeMillis,
    private val attendre: suspend (millis: Long) -> Unit = { delay(it) },
) {
    // Holds the query, its token and the time the token was read. It is null until a token is read
    // and after a refused search.
    private var vqd: Triple<String, String, Long>? = null
    private val limiteur = Limiteur(5000)

    suspend fun chercher(artiste: String, titre: String): Result<List<ImageTrouvee>> {
        val requete = DuckDuckGoImages.requete(artiste, titre)
        // The token is reused only for the same query while it is under 300000 ms old. For
        // example, a token read at t=0 is reused at t=299999 and fetched again at t=300000.
        val jeton = vqd?.takeIf { it.first == requete && horloge() - it.third < 5 * 60_000 }?.second
            ?: run {
                // Waits for the delay the shared limiter returns before sending the request.
                attendre(limiteur.reserver(horloge()))
                val page = transport(DuckDuckGoImages.urlPage(requete), "text/html", null)
                if (!page.ok) {
                    return Result.failure(IllegalStateException("DuckDuckGo indisponible (${page.code})."))
                }
                // The token is stored only when one can be read; a page without one makes the
                // search fail.
                DuckDuckGoImages.lireVqd(page.corps)
                    ?.also { vqd = Triple(requete, it, horloge()) }
                    ?: return Result.failure(IllegalStateException("Réponse de DuckDuckGo inattendue."))
            }

        attendre(limiteur.reserver(horloge()))
        val resultats = transport(
            DuckDuckGoImages.urlResultats(requete, jeton),
            "application/json",
            "https://duckduckgo.com/",
        )
        // Clearing the cache forces a new page fetch on the next call.
        if (!resultats.ok) {
            // Jeton oublié après un refus.
            vqd = null
            return Result.failure(IllegalStateException("DuckDuckGo a refusé la recherche (${resultats.code})."))
        }
        val images = DuckDuckGoImages.lireResultats(resultats.corps)
        // An empty list counts as a failure, so a success always carries at least one image.
        if (images.isEmpty()) return Result.failure(IllegalStateException("Aucune image trouvée."))
        return Result.success(images)
    }

    /** Télécharge l'image si l'adresse est acceptable, dans la limite de 5 Mo. */
    suspend fun telechargerImage(url: String, cible: File): Boolean =
        PochetteManuelle.adresseAcceptable(url) && Http.telecharger(url, cible, maxOctets = 5L * 1024 * 1024)
}
