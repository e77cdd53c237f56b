package fr.talraria.acemymusic.donnees.importation

import fr.talraria.acemymusic.coeur.importation.Resolution
import fr.talraria.acemymusic.coeur.importation.ResolutionVideos
import fr.talraria.acemymusic.coeur.importation.VideoGardee
import fr.talraria.acemymusic.reseau.Http
import java.io.File
import kotlinx.coroutines.delay

/**
 * Résolution d'identifiants de vidéos YouTube, avec un cache lu depuis
 * [fichier] et réécrit par lots. Un fichier illisible donne un cache vide.
 *
 * [maintenant] donne l'heure en secondes.
 */
class ResolveurYouTube(
    private val fichier: File,
    private val maintenant: () -> Long = { System.currentTimeMillis() / 1000 },
) {
    private var cache: Map<String, VideoGardee> =
        ResolutionVideos.decoderCache(runCatching { fichier.readText() }.getOrNull())
    private var derniere = 0L
    private var nonEcrits = 0

    /** Le verdict connu pour cet id, s'il en est un — sans appel réseau. */
    fun connu(ident: String): Resolution? = ResolutionVideos.connu(cache, ident, maintenant())

    /**
     * Résout un id : d'abord [connu], sinon un appel réseau espacé d'au
     * moins 500 ms du précédent. Le cache est écrit tous les
     * [ECRIRE_TOUS] nouveaux résultats.
     */
    suspend fun resoudre(ident: String): Resolution {
        // A malformed id is answered as Introuvable without any network call and is never cached.
        if (!ResolutionVideos.ID_VIDEO.matches(ident)) return Resolution.Introuvable
        connu(ident)?.let { return it }
        // Calls are spaced by wall-clock milliseconds, not by [maintenant]. For example, a
        // previous call 200 ms ago means a 300 ms wait. Since derniere starts at 0, the first call
        // never waits.
        val entre = 500L - (System.currentTimeMillis() - derniere)
        if (entre > 0) delay(entre)
        val reponse = Http.get(ResolutionVideos.adresse(ident))
        // The timestamp is taken after the response, so the spacing counts from the end of the
        // previous call.
        derniere = System.currentTimeMillis()
        val res = ResolutionVideos.lireReponse(reponse.code, reponse.corps, reponse.retryAfter)
        cache = ResolutionVideos.garder(cache, ident, res, maintenant())
        // Up to 24 new results stay only in memory until [enregistrer] runs.
        if (++nonEcrits >= ECRIRE_TOUS) enregistrer()
        return res
    }

    /** Écrit le cache sur disque via un fichier temporaire ; les erreurs sont ignorées. */
    fun enregistrer() {
        nonEcrits = 0
        runCatching {
            val tmp = File(fichier.parentFile, "${fichier.name}.tmp")
            tmp.writeText(ResolutionVideos.encoderCache(cache))
            // If the rename fails, the old file is deleted and the rename retried. A second
            // failure leaves only the .tmp file.
            if (!tmp.renameTo(fichier)) {
                fichier.delete()
                tmp.renameTo(fichier)
            }
        }
    }

    private companion object {
        /** Nombre de nouveaux résultats avant d'écrire le cache. */
        const val ECRIRE_TOUS = 25
    }
}
