/*
 * Handles the MyMusic v1 playlist broadcast. After checking the action, it keeps the broadcast
 * open with goAsync and hands the XSPF extra to ProposerListe.decider on a background dispatcher.
 * It then logs the verdict and, for an ordered broadcast only, writes that verdict back as result
 * code, data and extras before finishing.
 */
package fr.talraria.acemymusic.protocole

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log

import fr.talraria.acemymusic.RadiosApp
import fr.talraria.contrat.mymusic1.ContratInvalide
import fr.talraria.contrat.mymusic1.Reponse

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Réception MyMusic v1 : liste XSPF dans l'intent, traitée hors du fil
 * principal ; la réponse est rendue à l'émetteur si le broadcast est ordonné.
 */
class RecepteurListes : BroadcastReceiver() {
    override fun onReceive(contexte: Context, intent: Intent) {
        if (intent.action != "fr.talraria.acemymusic.action.PROPOSER_LISTE") return
        // Captured before goAsync(), so the coroutine depends only on local values and not on the
        // receiver once onReceive has returned.
        val ordonnee = isOrderedBroadcast
        // Keeps the broadcast open until finish() runs in the finally block below, so the work can
        // outlive onReceive.
        val pending = goAsync()
        val app = contexte.applicationContext as RadiosApp
        CoroutineScope(SupervisorJob() + Dispatchers.Default).launch {
            val reponse =
                try {
                    ProposerListe.decider(app, intent.getStringExtra("fr.talraria.acemymusic.extra.XSPF"))
                } catch (invalide: ContratInvalide) {
                    Log.i(JOURNAL, "réception : liste refusée (liste_invalide) : ${invalide.message}")
                    Reponse.refusee("liste_invalide")
                } catch (e: Exception) {
                    Log.w(JOURNAL, "réception : erreur inattendue", e)
                    Reponse.refusee("liste_invalide")
                }
            if (reponse.acceptee) {
                Log.i(JOURNAL, "réponse : acceptée, ${reponse.nombreTrouves} trouvé(s)")
            } else {
                Log.i(JOURNAL, "réponse : refusée (${reponse.motif})")
            }
            try {
                // Only an ordered broadcast can carry a result back to its sender; for a plain
                // broadcast the verdict appears only in the log.
                if (ordonnee && pending != null) {
                    // 1 : liste acceptée, 0 : liste refusée
                    pending.resultCode =
                        if (reponse.acceptee) 1 else 0
                    pending.resultData = reponse.motif
                    pending.setResultExtras(
                        Bundle().apply { putInt("fr.talraria.acemymusic.extra.NOMBRE_TROUVES", reponse.nombreTrouves) })
                }
            } finally {
                // Runs even if setting the result throws, so the pending broadcast is released in
                // every case.
                pending?.finish()
            }
        }
    }

    private companion object {
        const val JOURNAL = "AttenteMyMusic"
    }
}
