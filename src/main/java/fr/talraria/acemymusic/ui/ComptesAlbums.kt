package fr.talraria.acemymusic.ui

import androidx.compose.runtime.mutableStateMapOf
import fr.talraria.acemymusic.coeur.Completude
import fr.talraria.acemymusic.coeur.LigneAlbum
import fr.talraria.acemymusic.donnees.DepotAlbumsComplets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Les comptages de pistes par groupe de parution. Une clé présente avec une valeur nulle
 * signale un comptage en cours ; un échec retire la clé et le note dans [echecs].
 */
class ComptesAlbums(
    private val depot: DepotAlbumsComplets,
    private val portee: kotlinx.coroutines.CoroutineScope,
) {
    val comptes = mutableStateMapOf<String, Completude?>()
    val echecs = mutableStateMapOf<String, Boolean>()

    fun compter(l: LigneAlbum) {
        // Skips albums already counted or being counted, so repeated calls never start a second
        // request.
        if (comptes.containsKey(l.mbidReleaseGroup)) return
        // Marked in progress before launching, so the check above holds while the request runs.
        comptes[l.mbidReleaseGroup] = null
        echecs.remove(l.mbidReleaseGroup)
        portee.launch {
            val bw = depot.parGroupe(l.mbidReleaseGroup, l.parution)
            // A null result is treated as a failure; removing the key brings the button back.
            if (bw == null) {
                comptes.remove(l.mbidReleaseGroup)
                echecs[l.mbidReleaseGroup] = true
            } else {
                // The count is computed on the Default dispatcher and written back in the scope's
                // own context.
                comptes[l.mbidReleaseGroup] = withContext(Dispatchers.Default) {
                    depot.completude(bw)
                }
            }
        }
    }
}
