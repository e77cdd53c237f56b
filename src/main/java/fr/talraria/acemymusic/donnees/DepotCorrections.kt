package fr.talraria.acemymusic.donnees

import android.content.Context
import android.content.SharedPreferences
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.EntreeFichierAIdentifier
import fr.talraria.acemymusic.coeur.EtatFichierAIdentifier
import fr.talraria.acemymusic.coeur.FichiersAIdentifier
import fr.talraria.acemymusic.coeur.Limiteur
import fr.talraria.acemymusic.coeur.ResultatAcoustid
import fr.talraria.acemymusic.coeur.ResultatTags
import fr.talraria.acemymusic.coeur.SourceTags
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class DepotCorrections(private val contexte: Context, private val local: DepotLocal) {
    private val dossier = File(contexte.filesDir, "corrections")
    private val dossierSecours = File(dossier, "secours")
    private val dossierPrepares = File(dossier, "prepares")
    private val flux = FluxFichiers(contexte)
    private val prefs: SharedPreferences = contexte.getSharedPreferences("corrections", Context.MODE_PRIVATE)
    private val rangerCorrection: RangerCorrection by lazy { RangerCorrection(contexte) }
    internal val app: RadiosApp get() = contexte.applicationContext as RadiosApp

    /** Version à afficher dans les notes, purgée de son suffixe `-debug`. */
    private val version = "2026.11.28.6".removeSuffix("-debug")

    /**
     * Serialises loading, majIndex and marquer so each read-modify-write of _entrees sees the
     * previous one's result.
     */
    private val verrou = Mutex()
    private val _entrees = MutableStateFlow<Map<Long, EntreeFichierAIdentifier>>(emptyMap())
    /** Tableau observable : une entrée par fichier à corriger. */
    val entrees: StateFlow<Map<Long, EntreeFichierAIdentifier>> = _entrees.asStateFlow()

    // Vrai quand _entrees reflète la table locale : on ne relit le dépôt qu'au premier usage.
    @Volatile private var charge = false

    @Volatile private var pauseDiscogsJusqua = 0L

    // Rythme des requêtes, distinct par source : on ne bloque pas TheAudioDB parce que
    // Discogs répond mal.
    private val limiteTheAudioDb = Limiteur(SourceTags.THEAUDIODB.intervalleMs)
    private val limiteDiscogs = Limiteur(SourceTags.DISCOGS.intervalleMs)

    /** État de la file Discogs, observable. */
    private val _discogs = MutableStateFlow<EtatDiscogs?>(null)
    val discogs: StateFlow<EtatDiscogs?> = _discogs.asStateFlow()
    /** Résultat de la recherche de tags pour chaque fichier consulté, en session :
     *  `id → (…, resultat)`, ou `id → null` si on a cherché sans rien trouver. */
    private val _recherches = MutableStateFlow<Map<Long, Pair<Long, ResultatTags>?>>(emptyMap())
    val recherches: StateFlow<Map<Long, Pair<Long, ResultatTags>?>> = _recherches.asStateFlow()

    /** Résultat AcoustID par fichier consulté — `null` si on a cherché et rien trouvé.
     *  Façon `_recherches`. */
    private val _acoustid = MutableStateFlow<Map<Long, ResultatAcoustid?>>(emptyMap())
    val acoustid: StateFlow<Map<Long, ResultatAcoustid?>> = _acoustid.asStateFlow()

    /** Compteur pour les observateurs qui veulent relire le journal. */
    private val _versionJournal = MutableStateFlow(0)
    val versionJournal: StateFlow<Int> = _versionJournal.asStateFlow()

    /**
     * Callers must hold verrou; otherwise two first uses could both read the store and overwrite
     * each other's table.
     */
    private fun chargerSansVerrou() {
        if (charge) return
        // Any read failure yields an empty table, and charge is still set, so the store is not
        // reread for the rest of the session.
        _entrees.value = runCatching {
            local.aCorriger().associate {
                it.id to EntreeFichierAIdentifier(
                    it.id,
                    FichiersAIdentifier.decoder(it.raisons),
                    EtatFichierAIdentifier.depuisCode(it.etat),
                    it.le
                )
            }
        }.getOrElse { emptyMap() }
        charge = true
    }

    suspend fun charger() = withContext(Dispatchers.IO) { verrou.withLock { chargerSansVerrou() } }

    private fun ligne(e: EntreeFichierAIdentifier) =
        LigneACorriger(e.id, FichiersAIdentifier.encoder(e.raisons), e.etat.code, e.le)

    /** Aligne le tableau sur l'inventaire après un scan. *tous* n'est consulté qu'au premier
     *  passage : aux suivants c'est *ecrits*, le delta du scan. */
    suspend fun majIndex(
        ecrits: Collection<FichierIndexe>,
        disparus: Collection<Long>,
        tous: Collection<FichierIndexe>
    ) = withContext(Dispatchers.IO) {
        verrou.withLock {
            chargerSansVerrou()
            val premierPassage = !prefs.getBoolean("initial", false)
            var candidats = if (premierPassage) tous else ecrits
            // Returning before any write also leaves the "initial" mark unset, so a first scan
            // with no files tries the full inventory again next time.
            if (candidats.isEmpty() && disparus.isEmpty()) return@withLock
            // Seconds since the epoch, the unit stored in the entries' timestamps.
            val maintenant = System.currentTimeMillis() / 1000
            val table = _entrees.value
            // Construit la version du map sans la muter : _entrees.value reste immuable à
            // tout autre lecteur qui y accéderait en parallèle.
            val localmajees = mutableListOf<EntreeFichierAIdentifier>()
            // Only vanished ids already in the table are queued for deletion, so the local store
            // is never asked to remove rows it does not hold.
            val lues = disparus.filter(table::containsKey).toMutableList()
            for (f in candidats) {
                val entree = FichiersAIdentifier.maj(
                    table[f.id], f.id,
                    FichiersAIdentifier.raisons(f.biblio(), identifie = f.ids().identifie),
                    maintenant
                )
                when {
                    // A null from maj means the file no longer needs correcting; it is deleted
                    // only if it was listed, otherwise nothing is written.
                    entree == null -> if (f.id in table) lues += f.id
                    // Entries equal to the current ones are skipped, so an unchanged scan writes
                    // nothing.
                    entree != table[f.id] -> localmajees += entree
                }
            }
            val resultat = runCatching {
                local.majACorriger(localmajees.map(::ligne), lues)
            }
            if (resultat.isSuccess) {
                // Seulement si l'écriture a abouti : sinon le tableau divergerait de la table
                // locale et la marque « initial » sauterait l'inventaire complet.
                _entrees.value = (table - lues.toSet()) + localmajees.associateBy { it.id }
                if (premierPassage) prefs.edit().putBoolean("initial", true).apply()
            }
        }
    }

    /** Change l'état d'un fichier déjà présent au tableau. */
    suspend fun marquer(id: Long, etat: EtatFichierAIdentifier) = withContext(Dispatchers.IO) {
        verrou.withLock {
            chargerSansVerrou()
            // An id not in the table is ignored; marquer never adds a file.
            val entree = _entrees.value[id] ?: return@withLock
            val miseAJour = FichiersAIdentifier.marquer(entree, etat, System.currentTimeMillis() / 1000)
            // The local store is written first, and the observable table changes only if that
            // write succeeded.
            if (runCatching { local.majACorriger(listOf(ligne(miseAJour)), emptyList()) }.isSuccess) {
                _entrees.update { it + (id to miseAJour) }
            }
        }
    }

    companion object {
        private const val JOURNAL = "Corrections"
        const val NATURE_DUREE = "duree"
        const val NATURE_POCHETTE = "pochette"
        const val NATURE_TAGS = "tags"
        const val SCORE_RECONNU = 0.5
    }
}
