package fr.talraria.acemymusic.ui

import java.util.HashMap

/**
 * Les brouillons de l'écran Corriger, un par piste, conservés tant qu'ils ne sont
 * pas oubliés.
 */
object BrouillonsCorriger {
    /**
     * A plain HashMap, so every access below holds its lock.
     */
    private val etats = HashMap<Long, EtatCorriger>()

    /** L'état de la piste : celui déjà en mémoire, sinon un brouillon frais créé à la volée. */
    fun pour(id: Long): EtatCorriger = synchronized(etats) {
        // Repeated calls return the same instance until oublier removes it.
        etats.getOrPut(id) { EtatCorriger() }
    }

    /** Jeter le brouillon : le prochain passage repart sur une ardoise vierge. */
    fun oublier(id: Long) {
        synchronized(etats) { etats.remove(id) }
    }
}
