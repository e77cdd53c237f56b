/*
 * Click callback that ignores one file and then offers an undo. It launches a coroutine in the
 * given scope, asks the repository to ignore the file, and shows a snackbar naming it with an
 * Annuler action and a dismiss button.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import fr.talraria.acemymusic.coeur.EtatFichierAIdentifier
import fr.talraria.acemymusic.donnees.DepotCorrections
import fr.talraria.acemymusic.donnees.FichierIndexe
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class IgnorerFichier(private val portee: CoroutineScope, private val depot: DepotCorrections, private val fichier: FichierIndexe, private val messages: SnackbarHostState) : () -> Unit {
    override fun invoke() {
        portee.launch {
            depot.ignorer(fichier)
            val resultat = messages.showSnackbar("« ${fichier.nom} » ignoré", actionLabel = "Annuler", withDismissAction = true)
            // showSnackbar suspends until the snackbar closes, so only a tap on Annuler marks the
            // file A_IDENTIFIER again; any other close leaves it ignored.
            if (resultat == SnackbarResult.ActionPerformed) depot.marquer(fichier.id, EtatFichierAIdentifier.A_IDENTIFIER)
        }
    }
}
