package fr.talraria.acemymusic.donnees

import android.content.Context
import android.provider.MediaStore
import fr.talraria.acemymusic.coeur.DossiersSuivis
import fr.talraria.acemymusic.coeur.IdentiteFichiers
import fr.talraria.acemymusic.coeur.IndexLocal
import fr.talraria.acemymusic.coeur.Normalisation
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import java.util.concurrent.ConcurrentHashMap

class IndexMusiqueLocale(
    private val contexte: Context,
    private val musique: MusiqueLocale,
    private val local: DepotLocal,
    private val scope: CoroutineScope,
) {
    private val _index = MutableStateFlow<Map<String, Long>>(emptyMap())
    /** Clé de titre → id du fichier présent sur l'appareil. */
    val index: StateFlow<Map<String, Long>> = _index.asStateFlow()

    /** id → métadonnées de chaque fichier indexé. */
    private val _fiches = MutableStateFlow<Map<Long, FichierIndexe>>(emptyMap())
    val fiches: StateFlow<Map<Long, FichierIndexe>> = _fiches.asStateFlow()

    /** Se complète quand l'index est chargé ; [pret] l'attend. */
    private val charge = CompletableDeferred<Unit>()
    private val prefs = contexte.getSharedPreferences("liens-ouverts", Context.MODE_PRIVATE)

    /** Ce que le dernier parcours a trouvé. */
    private val _releve = MutableStateFlow<Releve?>(null)
    val releve: StateFlow<Releve?> = _releve.asStateFlow()
    private val anciennes = contexte.getSharedPreferences("associations-locales", Context.MODE_PRIVATE)

    /**
     * Médias que l'utilisateur désigne lui-même pour un titre : clé du titre → uri,
     * persistées dans [DepotLocal].
     *
     * Une valeur vide ne désigne rien : le titre est refusé.
     */
    @Volatile private var associations: Map<String, String> = emptyMap()
    private val _associationsVersion = MutableStateFlow(0)
    /** Incrémentée à chaque relecture ou changement d'[associations]. */
    val associationsVersion: StateFlow<Int> = _associationsVersion.asStateFlow()

    /** Fichiers récemment disparus de l'index, par id. */
    private val disparusRecents = ConcurrentHashMap<Long, FichierIndexe>()

    /** Source de chaque association, par clé de titre. */
    @Volatile private var sources: Map<String, String> = emptyMap()

    private val verrouRelire = Mutex()
    private val _parcours = MutableStateFlow(false)
    val parcours: StateFlow<Boolean> = _parcours.asStateFlow()

    /** Empreinte des entrées, gardée dans les préférences. */
    @Volatile private var empreinteEntrees: Int = prefs.getInt("empreinte-entrees", 0)
    private val _identites = MutableStateFlow<Map<String, IdentiteFichiers.Resolution>>(emptyMap())
    val identites: StateFlow<Map<String, IdentiteFichiers.Resolution>> = _identites.asStateFlow()
    private val _evenements = MutableStateFlow<List<EvenementRattachement>>(emptyList())
    val evenements: StateFlow<List<EvenementRattachement>> = _evenements.asStateFlow()

    /** Dernière relecture des fichiers lancée. */
    private var relecture: Job? = null
    @Volatile private var dernierParcours = 0L
    @Volatile private var rattrapage: Job? = null

    /** L'id du fichier local pour ce titre, s'il y en a un. */
    fun fichier(artiste: String, titre: String): Long? = IndexLocal.fichier(_index.value, artiste, titre)

    /** Un fichier correspond-il au titre demandé ? */
    fun present(artiste: String, titre: String): Boolean = fichier(artiste, titre) != null

    fun fiche(id: Long): FichierIndexe? = _fiches.value[id]

    /**
     * Empreinte de l'ensemble des fichiers indexés, recalculée seulement quand la carte
     * des fiches change.
     */
    fun signatureFichiers(): Long {
        val m = _fiches.value
        // Reference comparison: the cached sum is reused while the same map object is held, and
        // any replaced map, even one with equal content, is summed again.
        if (m === signatureDe) return signature
        // Seeding with the size and summing per-file hashes makes the result independent of
        // iteration order. Example: two files hashing to 10 and -3 give 2 + 10 - 3 = 9. Long
        // addition wraps silently on overflow.
        var s = m.size.toLong()
        for (e in m.values) {
            s += java.util.Objects.hash(e.id, e.uri, e.nom, e.dossier, e.artiste, e.titre, e.album, e.dureeMs, e.taille, e.modifie)
        }
        signature = s
        signatureDe = m
        return s
    }

    @Volatile private var signature = 0L
    @Volatile private var signatureDe: Map<Long, FichierIndexe>? = null

    suspend fun pret() { charge.await() }

    private fun idDe(uri: String): Long =
        // Une uri du MediaStore porte l'id en dernier segment ; sinon c'est un document
        // d'un dossier suivi.
        if (uri.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString() + "/"))
            /**
             * A last segment that is not a number gives id 0 rather than an error.
             */
            uri.substringAfterLast('/').toLongOrNull() ?: 0L
        else DossiersSuivis.id(uri)

    /** Clé de titre → id du média désigné, titres refusés exclus. */
    private fun associees(): Map<String, Long> =
        associations.filterValues { it.isNotEmpty() }
            .mapValues { (_, uri) -> idDe(uri) }

    /** Les titres rattachés au média [id]. Une valeur vide ne désigne rien. */
    fun titresAssocies(id: Long): List<String> =
        associations
            .filterValues { it.isNotEmpty() && idDe(it) == id }
            .keys
            .toList()

    /** Des titres qu'on a refusé de rapprocher. */
    private fun refusees(): Set<String> = associations.filterValues { it.isEmpty() }.keys

    /** Relit d'un coup toutes les associations volontaires. */
    private fun lireAssociations() {
        runCatching {
            // Reprend les associations de l'ancien fichier de préférences (id du média),
            // puis le vide.
            val anc = anciennes.all
            if (anc.isNotEmpty()) {
                for ((cle, valeur) in anc) {
                    // Only Long values are migrated; any other entry is skipped but still erased
                    // by the clear below.
                    val id = valeur as? Long ?: continue
                    local.associer(cle, musique.uri(id).toString())
                }
                // Clearing after the loop makes the migration run once; an exception during the
                // loop leaves the old file intact for the next read.
                anciennes.edit().clear().apply()
            }
            // Un échec laisse les associations en mémoire telles quelles.
            val donnees = local.associations()
            // With duplicate keys, associate keeps the last entry.
            associations = donnees.associate { it.cle to it.uri }
            sources = donnees.associate { it.cle to it.source }
        }
        // This runs even when reading failed, so the version is bumped in every case.
        musique.setAssocies { associations.values.filter { it.isNotEmpty() } }
        _associationsVersion.update { it + 1 }
    }

    /** Désigne le média [id] pour le titre. */
    fun associer(artiste: String, titre: String, id: Long) =
        associerUri(artiste, titre, musique.uri(id).toString())

    /** Même choix, avec l'uri du média. */
    fun associerUri(
        artiste: String,
        titre: String,
        uri: String,
        origine: String = "main",
        source: String = "main",
        confiance: String = "sure",
    ) {
        val cle = Normalisation.cleAime(artiste, titre)
        // Memory is updated before the write so readers see the choice at once; a failed write is
        // swallowed and leaves it in memory only.
        associations = associations + (cle to uri)
        sources = sources + (cle to source)
        _associationsVersion.update { it + 1 }
        scope.launch {
            // Each call has its own runCatching so that the wait is lifted even if the write
            // fails.
            runCatching { local.associer(cle, uri, origine, confiance, source) }
            // Puis lève l'attente éventuelle du titre.
            runCatching { local.finAttente(cle) }
            // The reread starts only after both writes, since the coroutine runs them in sequence.
            relire(dossiers = false)
        }
    }

}
