package fr.talraria.acemymusic.donnees

import fr.talraria.acemymusic.coeur.menage.Operation

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Annule une série d'opérations de rangement, attend le MediaStore puis relit
 * l'index local ; fini reçoit vrai si au moins une opération a été annulée. */
internal suspend fun annulerAssociation(
    titres: DepotEtatTitres,
    serie: List<Operation>,
    fini: (Boolean) -> Unit,
) {
    // A failed cancellation counts as zero restored, so fini still runs and receives false.
    val restitues = runCatching { titres.app.rangement.annuler(serie) }.getOrDefault(0)
    // Only the first operation's id is awaited; an empty series skips the wait.
    serie.firstOrNull()?.let { titres.app.musique.attendreMediaStore(it.id, null) }
    titres.app.locaux.relire(false)
    withContext(Dispatchers.Main) { fini(restitues > 0) }
}
