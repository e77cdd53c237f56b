/*
 * Counts the files to identify. It builds their list through app.corrections on a background
 * dispatcher and shows 0 until the first result arrives.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState

import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.EntreeFichierAIdentifier
import fr.talraria.acemymusic.donnees.FichierIndexe

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Nombre de fichiers à identifier. */
@Composable
internal fun nombreFichiersAIdentifier(app: RadiosApp, fiches: State<Map<Long, FichierIndexe>>,
                                       entrees: State<Map<Long, EntreeFichierAIdentifier>>): Int {
    // Le calcul de la liste est fait hors du fil de composition
    val nombre by produceState(0, fiches.value, entrees.value) {
        // produceState restarts this block, cancelling the previous run, whenever either map's
        // value changes.
        value = withContext(Dispatchers.Default) {
            // Only the size of the computed list is kept.
            app.corrections.liste(fiches.value, entrees.value).size
        }
    }
    return nombre
}
