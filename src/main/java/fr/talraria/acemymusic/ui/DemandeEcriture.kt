package fr.talraria.acemymusic.ui

import android.app.PendingIntent
import android.content.Context
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.compose.runtime.MutableState
import fr.talraria.acemymusic.coeur.DossiersSuivis
import fr.talraria.acemymusic.donnees.EcritureAndroid
import fr.talraria.acemymusic.getRadios

/**
 * Demande l'autorisation d'ÉCRIRE sur des fichiers, puis poursuit l'action prévue
 * ([suite], accordé ?). Les fichiers des dossiers suivis n'ont rien à demander.
 * Les demandes sont présentées l'une après l'autre.
 */
class DemandeEcriture(
    private val c: Context,
    private val lanceur: ActivityResultLauncher<IntentSenderRequest>,
    private val attente: MutableState<((Boolean) -> Unit)?>,
) {
    fun demander(ids: List<Long>, suite: (Boolean) -> Unit) {
        val fichiersAccord = ids.filterNot { DossiersSuivis.estSuivi(it) }
        // No system prompt when every file is in a followed folder.
        if (fichiersAccord.isEmpty()) return suite(true)   // tous dans des dossiers suivis
        when (val accords = c.getRadios().rangement.accordsEcriture(fichiersAccord)) {
            EcritureAndroid.Accords.Rien -> suite(true)
            EcritureAndroid.Accords.Impossible -> suite(false)
            is EcritureAndroid.Accords.Demandes -> enchainer(accords.demandes, suite)
        }
    }

    private fun enchainer(demandes: List<PendingIntent>, suite: (Boolean) -> Unit) {
        // An empty list, or reaching the end of the chain, counts as granted.
        val prochaine = demandes.firstOrNull() ?: return suite(true)
        // Stored so the launcher's result can resume the chain: each grant launches the next
        // request, and the first refusal ends it with false.
        attente.value = { accord -> if (accord) enchainer(demandes.drop(1), suite) else suite(false) }
        lanceur.launch(IntentSenderRequest.Builder(prochaine.intentSender).build())
    }
}
