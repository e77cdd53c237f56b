package fr.talraria.acemymusic.ui

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Porte d'ouverture globale de la boîte « Informations » : n'importe quel point peut y poser une
 * [DemandeInfos] ; une demande au titre vide est ignorée.
 */
object Informations {
    /**
     * Only the latest request is kept; null means none pending.
     */
    val demande = MutableStateFlow<DemandeInfos?>(null)
    fun ouvrir(d: DemandeInfos) {
        // Whitespace-only titles are refused too, leaving any pending request untouched.
        if (d.titre.isBlank()) return
        demande.value = d
    }
}
