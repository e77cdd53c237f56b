package fr.talraria.acemymusic.donnees

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import fr.talraria.acemymusic.coeur.Resultat
import fr.talraria.acemymusic.getRadios

/**
 * Reçoit les boutons de la notification de vérification et transmet la réponse
 * au dépôt des vérifications.
 */
class RecepteurVerification : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val verifications = context.getRadios().verifications
        // Any other action is ignored without a response.
        when (intent.action) {
            "fr.talraria.acemymusic.verification.OK" -> verifications.repondre(Resultat.OK)
            "fr.talraria.acemymusic.verification.PROBLEME" -> {
                // Le texte libre est lu depuis le RemoteInput ; sans note, on passe null.
                val texte = RemoteInput.getResultsFromIntent(intent)
                    ?.getCharSequence("note")?.toString()
                // The literal "Sans note" becomes null, the same as when the RemoteInput holds no
                // note.
                val note = texte?.takeIf { it != "Sans note" }
                verifications.repondre(Resultat.PROBLEME, note)
            }
            "fr.talraria.acemymusic.verification.QUITTER" -> verifications.quitter()
            "fr.talraria.acemymusic.verification.PASSER" ->
                verifications.repondre(Resultat.NON_FAIT)
        }
    }
}
