package fr.talraria.acemymusic.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.CacheBiblio
import fr.talraria.acemymusic.coeur.EtatTitre
import fr.talraria.acemymusic.coeur.FicheBiblio
import fr.talraria.acemymusic.coeur.ListesAuto
import fr.talraria.acemymusic.coeur.Manquants
import fr.talraria.acemymusic.coeur.Normalisation
import fr.talraria.acemymusic.coeur.TitreAime
import fr.talraria.acemymusic.coeur.TraitementParLots
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Pont entre l'UI (onglet « Ma musique ») et le moteur. Il lit les flux du
 * moteur (état des titres, fiches bibliothèque, Liked Songs) et lance
 * l'association titre par titre.
 */
class MaMusiqueViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * This cast throws ClassCastException if the manifest's application class is not RadiosApp.
     */
    private val app = application as RadiosApp

    /** Titres manquants. */
    val manquants: StateFlow<Manquants.Etat> = app.etatTitres.manquants
    /** Fiches bibliothèque des fichiers locaux indexés (cache préparé au passage). */
    val fiches: StateFlow<List<FicheBiblio>> = app.locaux.fiches
        .map { table -> table.values.map { it.biblio() }.also(CacheBiblio::preparer) }
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    /** Liked Songs. */
    val aimes: StateFlow<List<TitreAime>> = app.aimes.liste
    /** Version des états des titres. */
    val versionEtats: StateFlow<Int> = app.etatTitres.version

    /** Clés des Liked Songs. */
    val clesAimes: StateFlow<Set<String>> = app.aimes.liste
        .map { liste -> liste.mapTo(HashSet()) { t -> t.cle } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())

    /** Progression de l'association en cours. */
    private val _association = MutableStateFlow<TraitementParLots.Progression?>(null)
    /** État de l'association en cours. */
    val association: StateFlow<TraitementParLots.Progression?> = _association
    /** Tâche d'association en arrière-plan. */
    private var tacheAssociation: Job? = null

    /** Listes automatiques de la bibliothèque. */
    suspend fun listes(): List<ListesAuto.Liste> = app.bibliotheque.listes()

    /** Nom de la station d'identifiant [id]. */
    fun nomStation(id: String): String = app.bibliotheque.nomStation(id)

    /** État d'un titre. */
    fun etat(artiste: String, titre: String): EtatTitre = app.etatTitres.etat(artiste, titre)

    /** Indique si le titre est aimé. */
    fun estAime(artiste: String, titre: String): Boolean =
        Normalisation.cleAime(artiste, titre) in clesAimes.value

    /** Associe les titres par lots ; ignoré si une association tourne déjà. */
    fun associerTout(
        l: List<Manquants.Classe>, surs: Boolean = false, fini: (Int) -> Unit,
    ) {
        // A second call while a run is active is dropped. A finished or cancelled job is no longer
        // active, so a new run can start.
        if (tacheAssociation?.isActive == true) return
        tacheAssociation = viewModelScope.launch {
            try {
                val r = app.etatTitres.associerParLots(l, surs) { _association.value = it }
                // This runs on viewModelScope's main dispatcher. It is skipped if the run is
                // cancelled or throws before returning.
                fini(r)
            } finally {
                // Progress is reset to null here even when the run is cancelled or fails, so the
                // UI never keeps showing a stale progression.
                _association.value = null
            }
        }
    }

    /** Arrête l'association en cours. */
    fun arreterAssociation() {
        // Cancellation ends in the finally block above, which clears the progress. Calling this
        // with no run started does nothing.
        tacheAssociation?.cancel()
    }

    /** Sélection en cours. */
    val choix = Selection<String>()

    companion object {
        /** Nombre maximal de titres. */
        const val TITRES_MAX = 20_000
    }
}
