package fr.talraria.acemymusic.reseau

import fr.talraria.acemymusic.coeur.MusicBrainz
import fr.talraria.acemymusic.coeur.Normalisation
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Client MusicBrainz strictement séquentiel : un Mutex et l'horloge imposent au moins
 * [INTERVALLE_MS] entre deux requêtes. Les requêtes CAA ont leur propre verrou et leur propre
 * intervalle ([INTERVALLE_CAA_MS]).
 *
 * Sur 503/429 avec "Retry-After" : réessai unique après le délai annoncé (borné entre 1 et 120 s).
 *
 * Les recherches réussies sont gardées en mémoire pendant [GARDE_MS], 50 entrées au plus.
 */
class ClientMusicBrainz(
    private val transport: suspend (String) -> Reponse = { Http.get(it) },
    private val horloge: () -> Long = System::currentTimeMillis,
    private val attendre: suspend (Long) -> Unit = { delay(it) },
) {
    companion object {
        /** Intervalle minimal entre deux requêtes MusicBrainz. */
        const val INTERVALLE_MS = 1100L
        /** Intervalle minimal entre deux requêtes CAA. */
        const val INTERVALLE_CAA_MS = 250L
        /** Durée de validité d'une recherche mémorisée. */
        const val GARDE_MS = 10 * 60 * 1000L
    }

    private val verrou = Mutex()
    private var prochain: Long = 0L
    private val verrouCaa = Mutex()
    private var prochainCaa: Long = 0L
    private val recherches = LinkedHashMap<String, Pair<Long, Reponse>>()

    suspend fun get(url: String): Reponse { verrou.withLock {
        val delai = prochain - horloge()
        if (delai > 0) attendre(delai)
        var reponse = transport(url)
        var relances = 0
        while (true) {
            val retryAfter = reponse.retryAfter?.takeIf { reponse.code == 503 || reponse.code == 429 }
            val attenteMs = retryAfter?.coerceIn(1L, 120L)?.times(1000L)
            // The interval is counted from when the response arrives, and a longer Retry-After
            // wins. For example, Retry-After 5 gives 5000 ms over 1100, while 0 is raised to 1 s
            // and then 1100 ms applies.
            prochain = horloge() + maxOf(INTERVALLE_MS, attenteMs ?: 0L)
            // After the single retry its response is returned even if it is still 503 or 429, but
            // prochain already holds its Retry-After for the next caller.
            if (attenteMs == null || relances >= 1) return reponse
            // Un seul réessai, après le délai annoncé par Retry-After.
            relances += 1
            val attenteFixe = prochain - horloge()
            if (attenteFixe > 0) attendre(attenteFixe)
            reponse = transport(url)
        }
    } }

    /** Interroge MusicBrainz si artiste+titre n'est pas déjà dans le cache en mémoire. */
    suspend fun rechercher(artiste: String, titre: String): Reponse {
        val cle = Normalisation.cleTitre(artiste, titre)
        synchronized(recherches) {
            recherches[cle]?.takeIf { horloge() - it.first < GARDE_MS }?.let { return it.second }
        }
        // Kotlin rejects a suspending call inside synchronized, so the lock is released before the
        // request.
        val reponse = get(MusicBrainz.urlRecherche(artiste, titre))
        // Seules les réponses réussies sont mémorisées.
        if (reponse.ok) {
            synchronized(recherches) {
                recherches[cle] = horloge() to reponse
                // LinkedHashMap keeps insertion order, so the first key is the oldest insertion.
                // Overwriting an existing key keeps its place.
                while (recherches.size > 50) recherches.remove(recherches.keys.first())
            }
        }
        return reponse
    }

    /** Vérifie l'existence d'une image CAA ; les requêtes sont espacées d'au moins [INTERVALLE_CAA_MS]. */
    suspend fun imageExiste(url: String): Int = verrouCaa.withLock {
        val delai = prochainCaa - horloge()
        if (delai > 0) attendre(delai)
        val code = Http.tete(url)
        prochainCaa = horloge() + INTERVALLE_CAA_MS
        code
    }
}
