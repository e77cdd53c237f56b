/*
 * Applies a prepared write through the repository, then shows its success text or its error
 * message in the correction state, and frees that state.
 */
package fr.talraria.acemymusic.ui

import fr.talraria.acemymusic.donnees.DepotCorrections

/** Applique l'écriture préparée et en affiche le résultat. */
class AppliquerEcriture(
    private val corriger: EtatCorriger,
    private val depot: DepotCorrections,
    private val pp: DepotCorrections.EcriturePreparee
) {
    suspend fun executer() {
        val resultat = depot.appliquer(pp)
        val e = resultat.exceptionOrNull(); corriger.message = if (e == null) resultat.getOrNull() else e.message
        // Cleared last, so the state stays busy until the message is set.
        corriger.occupe = false
    }
}
