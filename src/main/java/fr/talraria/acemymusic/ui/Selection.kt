package fr.talraria.acemymusic.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Sélection multiple partagée entre les différentes listes de l'application.
 */
open class Selection<K> {

    /** Identifiants sélectionnés, dans l'ordre d'ajout. */
    var ids: Set<K> by mutableStateOf(emptySet())
        private set

    var mode: Boolean by mutableStateOf(false)
        private set

    /** Une sélection existe-t-elle ? La présence d'identifiants suffit, même hors mode. */
    val active: Boolean get() = mode || ids.isNotEmpty()

    /** Entre dans la sélection sans rien choisir. */
    fun commencer() {
        mode = true
    }

    fun basculer(id: K) {
        // Removing the last id leaves mode unchanged.
        ids = if (id in ids) ids - id else ids + id
    }

    /** Sélectionne en bloc, dans l'ordre de la liste. */
    fun tout(l: Collection<K>) {
        ids = ids + l
    }

    /** Retire de la sélection les éléments de [l]. */
    fun retirer(l: Collection<K>) {
        ids = ids - l.toSet()
    }

    /**
     * This is the only method that leaves selection mode. Emptying the set by other means keeps
     * mode as it is.
     */
    fun vider() {
        ids = emptySet()
        mode = false
    }

    /** Écarte d'éventuels identifiants absents de [presents]. Sans réaffectation quand il n'y en a pas. */
    fun garder(presents: Set<K>) {
        // State is written only when some id is actually missing from presents.
        if (!presents.containsAll(ids)) {
            ids = ids.intersect(presents)
        }
    }
}
