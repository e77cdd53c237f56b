package fr.talraria.acemymusic.coeur

/**
 * Un appel AcoustID complet : court-circuit par le cache, garde de cadence, puis interprétation de la
 * réponse.
 *
 * [transport] reçoit `(url, corpsFormulaire)` et renvoie une [ReponseHttp].
 */
class ClientAcoustid(
    private val transport: (url: String, corps: String) -> ReponseHttp,
    private val horloge: () -> Long = System::currentTimeMillis,
    dormir: (Long) -> Unit = { Thread.sleep(it) },
    private val cache: CacheReponsesAcoustid = CacheReponsesAcoustid.Memoire(),
    val cadence: CadenceAcoustid = CadenceAcoustid(horloge, dormir),
) {
    fun chercher(cle: String?, dureeS: Int, empreinte: String, forcer: Boolean = false): ResultatAcoustid {
        // A missing key returns before the cache or the network is touched.
        if (cle.isNullOrBlank()) return ResultatAcoustid.SansCle()
        if (empreinte.isBlank() || dureeS <= 0) return ResultatAcoustid.Erreur("Empreinte ou durée absente.")

        val cleCache = AcoustId.cleCache(dureeS, empreinte)
        if (!forcer) {
            // A cached body is reused only if it still parses as Trouve; anything else falls
            // through to a real call.
            cache.lire(cleCache, horloge())?.let { corps ->
                val lu = AcoustId.analyser(corps)
                if (lu is ResultatAcoustid.Trouve) return lu.copy(depuisCache = true)
            }
        }

        // Only real network calls wait, so cache hits never consume the rate budget.
        cadence.attendre()
        val reponse = transport(API, AcoustId.corps(cle, dureeS, empreinte))
        val resultat = AcoustId.interpreter(reponse)
        // seuls les résultats trouvés sont mis en cache
        if (resultat is ResultatAcoustid.Trouve) cache.ecrire(cleCache, reponse.corps, horloge())
        else if (resultat is ResultatAcoustid.TropDeRequetes) cadence.reporter(resultat.secondes)
        return resultat
    }

    private companion object {
        const val API = "https://api.acoustid.org/v2/lookup"
    }
}
