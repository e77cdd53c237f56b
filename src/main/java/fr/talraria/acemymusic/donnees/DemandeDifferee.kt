package fr.talraria.acemymusic.donnees

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Demande déférée avec anti-rebond et annulation des exécutions périmées.
 *
 * [soumettre] :
 * - ignore une valeur identique à la dernière soumise (évite de relancer un travail
 *   coûteux quand rien n'a changé) ;
 * - annule la tâche différée précédente ;
 * - lance une nouvelle tâche qui attend [delaiMs] puis appelle [action] avec la valeur soumise.
 *
 * [annuler] annule la tâche différée en attente sans rappeler [action] (la demande
 * n'aura pas lieu).
 */
class DemandeDifferee<T>(
    private val scope: CoroutineScope,
    private val delaiMs: Long = DELAI_FRAPPE_MS,
    private val action: suspend (T) -> Unit,
) {
    private var tache: Job? = null

    /** Dernière valeur soumise, référence de déduplication entre deux soumissions. */
    private var derniere: T? = null

    fun soumettre(valeur: T) {
        // Compared with equals(). A repeat is ignored even after its action has already run.
        if (valeur == derniere) return
        derniere = valeur
        // Only the latest submission reaches action. Earlier ones cancelled during the delay never
        // run.
        tache?.cancel()
        tache = scope.launch {
            delay(delaiMs)
            action(valeur)
        }
    }

    /**
     * Annule la demande en attente et oublie la dernière valeur soumise.
     */
    fun annuler() {
        tache?.cancel()
        // Resetting derniere lets the same value be submitted again afterwards.
        derniere = null
    }

    companion object {
        /** Délai par défaut : 300 ms d'attente après la dernière frappe. */
        const val DELAI_FRAPPE_MS = 300L
    }
}
