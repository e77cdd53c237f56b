package fr.talraria.acemymusic.donnees

import fr.talraria.acemymusic.coeur.EntreeMorceau
import fr.talraria.acemymusic.coeur.InfosMorceau
import fr.talraria.acemymusic.coeur.Morceaux
import fr.talraria.acemymusic.coeur.Normalisation
import fr.talraria.acemymusic.coeur.Parutions
import fr.talraria.acemymusic.reseau.ClientMusicBrainz
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Cache et enrichissement des informations morceau par morceau :
 *  - collections mémoire **observables** (la source de l'écran se redessine
 *    toute seule quand les crédits arrivent) ;
 *  - écriture atomique du fichier disque.
 */
class DepotMorceaux(
    private val fichier: File,
    private val client: ClientMusicBrainz,
    private val horloge: () -> Long = { System.currentTimeMillis() },
) {
    private var rattrapage: Job? = null
    private val json = Json { ignoreUnknownKeys = true }
    private val ser = MapSerializer(String.serializer(), EntreeMorceau.serializer())
    // Serialises calls to enrichir, so the catch-up loop and screen requests never interleave
    // their read-copy-write of the map.
    private val verrou = Mutex()

    // A missing or unreadable file starts an empty cache instead of failing construction.
    private val _entrees = MutableStateFlow<Map<String, EntreeMorceau>>(
        runCatching { json.decodeFromString(ser, fichier.readText()) }.getOrDefault(emptyMap())
    )
    val entrees: StateFlow<Map<String, EntreeMorceau>> = _entrees.asStateFlow()

    /** Infos déjà en cache pour `artiste`+`titre`, sans requête réseau. */
    fun infos(artiste: String, titre: String): InfosMorceau? =
        _entrees.value[Normalisation.cleTitre(artiste, titre)]?.infos

    /** Enrichit `artiste`+`titre` si besoin. `dureeS` : durée en secondes,
     *  facultative, transmise au choix de l'enregistrement. */
    suspend fun enrichir(artiste: String, titre: String, dureeS: Int? = null): InfosMorceau? = verrou.withLock {
        // A blank artist or title returns null and leaves no cache entry.
        if (titre.isBlank() || artiste.isBlank()) return@withLock null
        val cle = Normalisation.cleTitre(artiste, titre)
        val existant = _entrees.value[cle]
        if (!Morceaux.aChercher(existant, horloge() / 1000)) return@withLock existant?.infos

        // Cascade de requêtes MusicBrainz.
        val recherche = client.rechercher(artiste, titre)
        // On a failed search nothing is written, so the next call tries again.
        if (!recherche.ok) return@withLock null  // pas de cache négatif sur erreur
        var infos = Morceaux.choisir(recherche.corps, artiste, titre, dureeS)?.let { base ->
            // Un échec réseau garde les infos de base.
            val parutions = client.get(Morceaux.urlParutions(base.mbid))
            if (parutions.ok) {
                Parutions.appliquer(base, parutions.corps, artiste, titre) ?: base
            } else base
        }
        infos = infos?.let { base ->
            val recording = client.get(Morceaux.urlRecording(base.mbid))
            val source = recording.takeIf { it.ok }?.let { r -> Morceaux.lireRecording(r.corps) }
            // Les 2 premières œuvres seulement ; un échec réseau réduit
            // les crédits, jamais l'enrichissement.
            val pairs = (source?.third ?: emptyList()).take(2).mapNotNull { wid ->
                client.get(Morceaux.urlWork(wid))
                    .takeIf { it.ok }
                    ?.let { w -> Morceaux.lireWork(w.corps) }
            }
            // Un échec de ce dernier appel réseau garde le morceau, sans
            // édition détectée.
            val edition = base.release?.let { rid ->
                client.get(Morceaux.urlRelease(rid))
                    .takeIf { it.ok }
                    ?.let { r -> Morceaux.lireRelease(r.corps) }
            }
            Morceaux.completer(base, source, pairs, edition)
        }
        // Rule 2 is the level anciens() skips, so fresh entries never re-enter the catch-up queue.
        // A missed match is stored as negative.
        val entree = EntreeMorceau(
            infos = infos, introuvable = infos == null,
            le = horloge() / 1000, regle = 2,
            artiste = artiste, titre = titre,
        )
        ecrire(cle, entree)
        infos
    }

    /**
     * File d'attente « premier plan » : tant que [oui] (écran affiché), les
     * anciennes fiches (règle antérieure) se rafraîchissent, les plus
     * récentes en premier, une toutes les [RATTRAPAGE_REGLE_MS] ms.
     */
    fun premierPlan(scope: CoroutineScope, oui: Boolean) {
        // Cancelling first keeps at most one catch-up loop running. Passing false only stops it.
        rattrapage?.cancel()
        if (!oui) return
        rattrapage = scope.launch {
            // The list is taken once at launch. Entries added later wait for the next call.
            for ((artiste, titre) in anciens()) {
                // The delay comes before each refresh, so even the first one waits a minute.
                delay(RATTRAPAGE_REGLE_MS)
                runCatching { enrichir(artiste, titre) }  // un échec ne casse pas la boucle
            }
        }
    }

    /** Fiches à rafraîchir : valides mais d'une règle antérieure, les plus
     *  récemment enrichies en tête (l'ordre de la LinkedHashMap). */
    private fun anciens(): List<Pair<String, String>> =
        _entrees.value.values.reversed()
            .filter { it.regle < 2 && it.infos != null && it.titre.isNotBlank() }
            .map { it.artiste to it.titre }

    private fun ecrire(cle: String, entree: EntreeMorceau) {
        val nouveau = _entrees.value.toMutableMap().apply {
            // Removing before reinserting moves the key to the end of the insertion order, so a
            // refreshed entry counts as the newest and is evicted last.
            remove(cle); this[cle] = entree
            // Plafond LRU : au-delà, on évince les plus anciennes (l'ordre d'insertion).
            while (size > CAPACITE) remove(keys.first())
        }
        // Memory is updated before the disk write, so observers see the change even if saving
        // fails.
        _entrees.value = nouveau
        // Write errors are swallowed. The file is replaced whole by renaming a complete temporary
        // copy.
        runCatching {
            val tmp = File(fichier.parentFile, fichier.name + ".tmp")
            tmp.writeText(json.encodeToString(ser, nouveau))
            tmp.renameTo(fichier)
        }
    }

    companion object {
        /** Nombre maximal d'entrées gardées en cache. */
        const val CAPACITE = 5_000

        /** Au premier plan, délai du rattrapage entre deux fiches. */
        const val RATTRAPAGE_REGLE_MS = 60_000L
    }
}
