/*
 * Ignores several files by id, then shows one snackbar to undo them all. It must run inside a
 * coroutine because showSnackbar suspends until the snackbar closes.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.State
import fr.talraria.acemymusic.coeur.EtatFichierAIdentifier
import fr.talraria.acemymusic.donnees.DepotCorrections
import fr.talraria.acemymusic.donnees.FichierIndexe

internal suspend fun ignorerFichiers(ids: List<Long>, messages: SnackbarHostState, fiches: Map<Long, FichierIndexe>, depot: DepotCorrections) {
    // Ids with no entry in fiches are skipped here without error.
    ids.forEach { id -> fiches[id]?.let { depot.ignorer(it) } }
    val resultat = messages.showSnackbar("${ids.size} fichier(s) ignoré(s)", actionLabel = "Annuler", withDismissAction = true)
    // The undo works from the ids alone and marks each one A_IDENTIFIER.
    if (resultat == SnackbarResult.ActionPerformed) ids.forEach { depot.marquer(it, EtatFichierAIdentifier.A_IDENTIFIER) }
}
