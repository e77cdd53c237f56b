package fr.talraria.acemymusic.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.RechercheTitres
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

/**
 * État de la recherche locale de titres dans la bibliothèque.
 */
class RechercheTitresViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast throws ClassCastException if the application is not a RadiosApp.
     */
    private val app = application as RadiosApp

    // Saisie du champ de recherche locale.
    private val _saisie = MutableStateFlow("")
    val saisie: StateFlow<String> = _saisie.asStateFlow()

    // Résultat de la recherche locale (terme, titres trouvés, pages affichées).
    private val _etat = MutableStateFlow(EtatRechercheTitres())
    val etat: StateFlow<EtatRechercheTitres> = _etat.asStateFlow()

    init {
        // Recherche locale sur la bibliothèque, relancée à chaque saisie transmise par [recherchesDifferees].
        viewModelScope.launch {
            // collectLatest cancels a search still running when a newer term arrives, so a stale
            // result never overwrites a newer one.
            recherchesDifferees(_saisie).collectLatest { terme ->
                if (terme == null) {
                    _etat.value = EtatRechercheTitres() // pas de terme : état vide
                    return@collectLatest
                }
                // The search runs on Dispatchers.Default, off the main thread.
                val reponse = withContext(Dispatchers.Default) { RechercheTitres.locaux(app.bibliotheque.fiches(), terme) }
                _etat.value = EtatRechercheTitres(terme, reponse)
            }
        }
    }

    fun saisir(terme: String) { _saisie.value = terme }

    /**
     * Adopte `terme` comme saisie courante s'il n'est pas vide et diffère de la
     * saisie actuelle : la recherche locale le reçoit via [recherchesDifferees]
     * comme une frappe ordinaire.
     */
    fun depart(terme: String) {
        // StateFlow already ignores an equal value, so only the blank check changes behaviour
        // here.
        if (terme.isNotBlank() && terme != _saisie.value) _saisie.value = terme
    }

    /** Affiche une page de plus de résultats locaux. */
    fun voirPlusLocaux() {
        // The atomic update keeps two quick taps from adding only one page.
        _etat.update { it.copy(pagesLocaux = it.pagesLocaux + 1) }
    }
}

/**
 * Les saisies de [saisie] à chercher, telles que tapées ([RechercheTitres.locaux] les normalise), après le délai
 * de frappe ([RechercheTitres.DELAI_FRAPPE_MS]) ; null quand la saisie est trop courte pour être cherchée.
 */
@OptIn(FlowPreview::class)
private fun recherchesDifferees(saisie: Flow<String>): Flow<String?> =
    saisie.debounce(RechercheTitres.DELAI_FRAPPE_MS).map { s -> s.takeIf { RechercheTitres.requete(s) != null } }
        .distinctUntilChanged()
