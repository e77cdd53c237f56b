package fr.talraria.acemymusic.reseau

import fr.talraria.acemymusic.coeur.ReponseTiers

/**
 * Accès aux sources tierces en `https://`, à travers le cache local : MusicBrainz passe
 * par son client dédié, les autres hôtes par `autre`. Les 404 sont aussi mises en cache.
 */
class ClientTiers(
    private val cache: CacheHttp,
    private val musicBrainz: ClientMusicBrainz,
    private val autre: suspend (url: String, userAgent: String?) -> Reponse = { u, ua ->
        Http.get(u, ua)
    },
) {
    /**
     * @param url URL de la ressource ; toute URL qui ne commence pas par `https://`
     *   est refusée sans appel réseau.
     */
    suspend fun get(url: String): ReponseTiers {
        if (!url.startsWith("https://")) return ReponseTiers.RESEAU_ABSENT
        // Only 404 is passed as an extra cacheable code. Other error codes are not in this set.
        val reponse = cache.get(url, fraicheMinS = DUREE_S, garderCodes = setOf(404)) { userAgent ->
            if (url.startsWith(MUSICBRAINZ)) musicBrainz.get(url) else autre(url, userAgent)
        }
        return ReponseTiers(reponse.code, reponse.corps)
    }

    companion object {
        /** Durée de mise en cache : 30 jours. */
        const val DUREE_S: Long = 30L * 24 * 3600

        /**
         * The trailing slash keeps hosts that merely start with "musicbrainz.org" away from the
         * MusicBrainz client.
         */
        private const val MUSICBRAINZ = "https://musicbrainz.org/"
    }
}
