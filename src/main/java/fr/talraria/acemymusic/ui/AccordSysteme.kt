package fr.talraria.acemymusic.ui

import android.app.PendingIntent
import androidx.activity.result.IntentSenderRequest
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.menage.Operation
import fr.talraria.acemymusic.donnees.EcritureAndroid
import kotlinx.coroutines.CompletableDeferred

/** Demande les accords système via des PendingIntent lancés dans un ActivityResultLauncher ;
 * la coroutine reste suspendue jusqu'au résultat → [accord]. */
class AccordSysteme(
    private val attente: Array<CompletableDeferred<Boolean>?>,
    private val lancer: (IntentSenderRequest) -> Unit,
) {
    suspend fun accord(pi: PendingIntent?): Boolean {
        // No PendingIntent means nothing to ask for, which counts as a refusal.
        if (pi == null) return false
        val c = CompletableDeferred<Boolean>()
        // Stored before launching so the result callback finds it; the slot holds one request at a
        // time.
        attente[0] = c
        lancer(IntentSenderRequest.Builder(pi.intentSender).build())
        return c.await()
    }

    /** Obtient les accords d'écriture pour les ids ; s'arrête au premier refus. */
    suspend fun ecriture(app: RadiosApp, ids: List<Long>): Boolean =
        when (val a = app.rangement.accordsEcriture(ids)) {
            is EcritureAndroid.Accords.Rien -> true
            is EcritureAndroid.Accords.Impossible -> false
            is EcritureAndroid.Accords.Demandes -> a.demandes.all { accord(it) }
        }

    /** Annulation d'une série : si des opérations sont passées par la corbeille, on demande
     * leur sortie de corbeille ; sinon on demande les accords d'écriture pour toute la série. */
    suspend fun annulation(app: RadiosApp, serie: List<Operation>): Boolean {
        // Ids are deduplicated so each file is asked for once; any trashed operation means only
        // the trash request is made.
        val fichiers = serie.filter { it.nature == "corbeille" }
            .map { it.id }.distinct()
        if (fichiers.isNotEmpty()) return accord(app.lots.demandeCorbeille(fichiers, false))
        return ecriture(app, serie.map { it.id }.distinct())
    }
}
