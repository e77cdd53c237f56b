/*
 * Keeps one StateFlow holding a global counter plus a map of per-key counters; the version of a
 * key is their sum, read once by valeur or observed by de.
 */
package fr.talraria.acemymusic.donnees

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

/**
 * Compteurs de version localisés par clé : un changement émis pour la clé A ne
 * réveille aucun observateur de la clé B. `toutChanger()` = changement global :
 * réveille tout le monde, une fois.
 */
class VersionsParCle {
    /**
     * The version of a key is toutes + cles[key]; e.g. toutes=2 and cles[A]=1 give A version 3,
     * while a key absent from cles has version 2.
     */
    private data class Etat(
        val toutes: Long = 0,
        val cles: Map<String, Long> = emptyMap(),
    )

    /**
     * A single state changed atomically through update; de maps it per key and drops repeated
     * sums, so a change to another key wakes no one.
     */
    private val etat = MutableStateFlow(Etat())

    /** Un nouveau compteur pour cette seule clé. */
    fun changer(cle: String) =
        etat.update { it.copy(cles = it.cles + (cle to ((it.cles[cle] ?: 0L) + 1))) }

    /** Invalide tout. */
    fun toutChanger() = etat.update { it.copy(toutes = it.toutes + 1) }

    /** Le compteur courant pour cette clé. */
    fun valeur(cle: String): Long = etat.value.let { it.toutes + (it.cles[cle] ?: 0L) }

    /** Flux distinct par clé. */
    fun de(cle: String): Flow<Long> =
        etat.map { it.toutes + (it.cles[cle] ?: 0L) }.distinctUntilChanged()
}
