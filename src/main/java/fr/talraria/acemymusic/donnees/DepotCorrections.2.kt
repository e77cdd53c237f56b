package fr.talraria.acemymusic.donnees

import android.content.Context
import android.net.Uri
import android.util.Log
import fr.talraria.acemymusic.coeur.ChampTag
import fr.talraria.acemymusic.coeur.ChampsTags
import fr.talraria.acemymusic.coeur.DossiersSuivis
import fr.talraria.acemymusic.coeur.EcritureLocale
import fr.talraria.acemymusic.coeur.EcritureTags
import fr.talraria.acemymusic.coeur.EntreeFichierAIdentifier
import fr.talraria.acemymusic.coeur.ErreurTags
import fr.talraria.acemymusic.coeur.EtatFichierAIdentifier
import fr.talraria.acemymusic.coeur.FichierAIdentifier
import fr.talraria.acemymusic.coeur.FichiersAIdentifier
import fr.talraria.acemymusic.coeur.FiltreFichiersAIdentifier
import fr.talraria.acemymusic.coeur.Limiteur
import fr.talraria.acemymusic.coeur.ServiceCle
import fr.talraria.acemymusic.coeur.Surete
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class DepotCorrections internal constructor(internal val app: RadiosApp) {
    private val contexte: Context = app.contexte
    private val local = app.local
    private val dossierPrepares: File = File(File(contexte.cacheDir, "maintenance"), "prepares")
    private val flux = app.fluxFichiers

    /** Sérialise le travail local. */
    private val verrou = Mutex()

    private val _entrees = MutableStateFlow<Map<Long, EntreeFichierAIdentifier>>(emptyMap())
    val entrees: StateFlow<Map<Long, EntreeFichierAIdentifier>> = _entrees

    // --- Observation ---

    data class Lecture(
        val champs: ChampsTags, val pochette: PochetteExtraite?,
        /** [false] quand le conteneur n'est pas lu en local : la lecture retombe alors sur ce que donne le système. */
        val lisibleEnLocal: Boolean, val avertissement: String? = null,
    )

    data class EtatDiscogs(val jeton: String?, val description: String, val horodatage: Long) {
        val connecte: Boolean get() = jeton != null
    }

    // --- Liste des fichiers à identifier ---

    /** Fichiers à identifier, hors libres de droits et types écartés. */
    fun liste(
        fiches: Map<Long, FichierIndexe>, entrees: Map<Long, EntreeFichierAIdentifier>, filtre: FiltreFichiersAIdentifier,
    ): List<FichierAIdentifier> {
        val libres = app.libresDeDroits.libres()
        val aIgnorer = app.typesFichiers.longs()
        return FichiersAIdentifier.liste(
            indexes = fiches.values.filter { it.id !in libres && it.id !in aIgnorer }
                .map { it.biblio() to it.vu },
            etats = entrees.mapValues { it.value.etat },
            filtre, maintenant = System.currentTimeMillis() / 1000,
            enCours = fiches.values.filter { it.ids().identifie }.map { it.id }.toSet(),
        )
    }

    /**
     * Marque le fichier comme ignoré ; rien n'est effacé.
     */
    suspend fun ignorer(f: FichierIndexe): Result<Unit> = withContext(Dispatchers.IO) {
        // Reloading and writing under the same lock keeps two concurrent calls from each starting
        // from a stale map and losing one change.
        verrou.withLock {
            chargerSansVerrou()
            // Times here are in seconds, like the "maintenant" passed in liste.
            val maintenant = System.currentTimeMillis() / 1000
            // A file with no entry yet starts as A_IDENTIFIER with its computed reasons, then gets
            // marked, so the saved row always carries reasons.
            val entree = _entrees.value[f.id]
                ?: EntreeFichierAIdentifier(
                    f.id, FichiersAIdentifier.raisons(f.biblio(), deja = f.ids().identifie),
                    EtatFichierAIdentifier.A_IDENTIFIER, maintenant,
                )
            val modifiee = FichiersAIdentifier.marquer(entree, EtatFichierAIdentifier.IGNORE, maintenant)
            // The in-memory map changes only after the local write succeeds, so a failure leaves
            // memory matching storage.
            runCatching { local.majACorriger(listOf(ligne(modifiee)), emptyList()) }.onSuccess {
                _entrees.update { it + (f.id to modifiee) }
            }
        }
    }

    /**
     * Only mediastore files depend on folder tracking. Other sources always count as tracked.
     */
    fun suivi(f: FichierIndexe): Boolean = f.source != "mediastore" || DossiersSuivis.estSuivi(f.id)

    /**
     * "song.mp3" gives "mp3". "song" and "song." give an empty suffix and fall back to f.format.
     */
    fun extension(f: FichierIndexe): String = f.nom.substringAfterLast('.', "").ifEmpty { f.format }

    fun verdict(f: FichierIndexe): Surete = EcritureLocale.verdict(extension(f), suivi(f), EcritureAndroid.possible(contexte), dossierEcrivable(f))

    fun dossierEcrivable(f: FichierIndexe): Boolean = DossiersSuivis.estSuivi(f.id) && app.musique.dossiers.ecritureAutorisee(f.uri)

    private fun uri(f: FichierIndexe): Uri = Uri.parse(f.uri)

    /**
     * Cancellation is rethrown so that a cancelled coroutine stops instead of coming back as a
     * failed Result.
     */
    private fun <T> enClair(quoi: String, f: FichierIndexe, bloc: () -> T): Result<T> = try {
        Result.success(bloc())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        journaliser(quoi, f, e)
        // Déjà préparé pour l'écran : ne pas ré-emballer.
        Result.failure((e as? ErreurTags) ?: ErreurTags(EcritureLocale.messageErreur(e)))
    }

    private fun journaliser(quoi: String, f: FichierIndexe, t: Throwable) {
        Log.w("Corrections", "$quoi « ${f.nom} » (${f.taille} octets) : ${t.javaClass.simpleName}", t)
    }

    /** Supprime les fichiers préparés depuis plus d'un jour. */
    private fun rangerPrepares() {
        val limite = System.currentTimeMillis() - UNE_JOURNEE
        // listFiles returns null when the folder does not exist, and then nothing is deleted.
        dossierPrepares.listFiles()?.filter { it.lastModified() < limite }?.forEach { it.delete() }
    }

    // --- Lecture ---

    suspend fun lire(f: FichierIndexe): Lecture = withContext(Dispatchers.IO) {
        val format = EcritureTags.surete(extension(f)).format
        // Ce qu'Android a déjà. Un titre égal au nom du fichier n'apporte rien.
        val reference = mapOf(
            ChampTag.ARTISTE to f.artiste,
            ChampTag.TITRE to f.titre.takeUnless { it.trim() == f.nom.substringBeforeLast('.').trim() },
            ChampTag.ALBUM to f.album,
            ChampTag.ANNEE to f.annee,
        ).let(ChampsTags::tolerant)

        // Unknown or unsure formats are never opened locally, and the reader only sees what
        // Android indexed.
        if (format == null || !EcritureTags.surete(extension(f)).sure) Lecture(reference, null, lisibleEnLocal = false)
        else try {
            flux.ouvrir(uri(f)).use { entree -> EcritureTags.lire(format, entree) }
                .let { Lecture(it.champs, it.pochette, lisibleEnLocal = true) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            journaliser("lecture des tags", f, e)
            // A read failure still shows Android's tags, with a warning naming the cause.
            Lecture(reference, null, lisibleEnLocal = false, EcritureLocale.messageErreur(e, "tags d'Android affichés."))
        }
    }

    // --- Discogs ---

    private val _discogs = MutableStateFlow(EtatDiscogs(null, "aucun jeton Discogs : à saisir dans Réglages", System.currentTimeMillis()))
    val discogs: StateFlow<EtatDiscogs> = _discogs

    fun etatDiscogs(forcer: Boolean = false): EtatDiscogs {
        val maintenant = System.currentTimeMillis()
        val jeton = app.clesLocales.cle(ServiceCle.DISCOGS)
        val etat = EtatDiscogs(
            jeton = jeton,
            description = if (jeton != null) "jeton saisi sur ce téléphone" else "aucun jeton Discogs : à saisir dans Réglages",
            horodatage = maintenant,
        )
        _discogs.value = etat
        return etat
    }

    private suspend fun attendre(l: Limiteur) {
        val delai = l.reserver(System.currentTimeMillis())
        // A zero or negative delay from the limiter means the call can proceed at once.
        if (delai > 0) kotlinx.coroutines.delay(delai)
    }

    companion object {
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms.
         */
        private const val UNE_JOURNEE = 24L * 60 * 60 * 1000
    }
}
