package fr.talraria.acemymusic.reseau

import fr.talraria.acemymusic.coeur.Limiteur
import fr.talraria.acemymusic.coeur.RechercheYouTubeMusic
import kotlinx.coroutines.delay

/**
 * Client de l'API de recherche InnerTube de YouTube Music : `POST` d'un corps JSON
 * construit par `[RechercheYouTubeMusic]`, avec au plus une requête toutes les 3 s.
 */
class ClientYouTubeMusic(
    private val transport: suspend (url: String, corps: String) -> Reponse =
        { url, corps -> Http.postJsonTiers(url, corps, origine = "https://music.youtube.com") },
    private val horloge: () -> Long = { System.currentTimeMillis() },
    private val attendre: suspend (delai: Long) -> Unit = { delay(it) },
) {
    // 3000 ms spacing, shared by every search on this instance.
    private val limiteur = Limiteur(3000L)

    /** Recherche `q` après l'attente imposée par le limiteur ; renvoie la réponse brute. */
    suspend fun chercher(q: String): Reponse {
        // The delay is taken from the injected clock and waited through the injected function, so
        // the 3 s spacing applies before the request is sent.
        attendre(limiteur.reserver(horloge()))
        return transport("https://music.youtube.com/youtubei/v1/search?prettyPrint=false", RechercheYouTubeMusic.corps(q))
    }
}
