package fr.talraria.acemymusic.protocole

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import fr.talraria.contrat.mymusic1.ContratInvalide
import fr.talraria.contrat.mymusic1.Reponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * La commande de session qui permet à un contrôleur de proposer une liste.
 *
 * La commande n'est offerte qu'aux contrôleurs autorisés, et refusée à la
 * réception si le contrôleur ne l'est pas.
 */
class CommandeListes(
    private val contexte: Context,
    /** Le scope dans lequel la décision, suspendue, est lancée. */
    private val scope: CoroutineScope,
    /** La décision : reçoit le XSPF, renvoie la réponse. */
    private val decider: suspend (xspf: String?) -> Reponse,
    private val journal: (String) -> Unit = { },
) : MediaSession.Callback {

    // This action string is repeated in onCustomCommand, and the two must stay identical.
    private val commande = SessionCommand("fr.talraria.acemymusic.command.PROPOSER_LISTE", Bundle.EMPTY)

    /** Dit si le contrôleur a la permission ou la même signature que l'application. */
    private fun autorise(c: MediaSession.ControllerInfo): Boolean =
        AutorisationListes.autorise(
            permissionAccordee = contexte.packageManager.checkPermission(
                AutorisationListes.nomPermission(contexte.packageName), c.packageName,
            ) == PackageManager.PERMISSION_GRANTED,
            // Signature du contrôleur comparée à celle de l'application.
            memeSignature = contexte.packageManager.checkSignatures(
                contexte.packageName, c.packageName,
            ) == PackageManager.SIGNATURE_MATCH,
        )

    override fun onConnect(
        session: MediaSession,
        controller: MediaSession.ControllerInfo,
    ): MediaSession.ConnectionResult {
        // Every controller is accepted. Authorisation only decides whether this command is
        // available.
        val etat = MediaSession.ConnectionResult.AcceptedResultBuilder(session)
        // La commande n'est annoncée qu'aux contrôleurs autorisés.
        if (autorise(controller)) {
            // The default commands are kept and this one is added. Unauthorised controllers keep
            // the builder's default set without it.
            etat.setAvailableSessionCommands(
                MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS
                    .buildUpon()
                    .add(commande)
                    .build(),
            )
        }
        // autorise is evaluated a second time here, which queries the package manager again.
        journal("contrôleur connecté : ${controller.packageName}, commande de liste ${if (autorise(controller)) "offerte" else "non offerte"}")
        return etat.build()
    }

    override fun onCustomCommand(
        session: MediaSession,
        controller: MediaSession.ControllerInfo,
        customCommand: SessionCommand,
        args: Bundle,
    ): ListenableFuture<SessionResult> {
        if (customCommand.customAction != "fr.talraria.acemymusic.command.PROPOSER_LISTE") {
            // Other custom actions get the default handling.
            return super.onCustomCommand(session, controller, customCommand, args)
        }
        // L'autorisation est vérifiée à nouveau à la réception de la commande.
        if (!autorise(controller)) {
            journal("commande de liste refusée : ${controller.packageName} n'a pas la permission")
            // A refusal here is an error result with no bundle. This differs from an invalid list,
            // which completes with RESULT_SUCCESS and acceptee set to false.
            return Futures.immediateFuture(SessionResult(SessionResult.RESULT_ERROR_PERMISSION_DENIED))
        }

        journal("commande de liste reçue de ${controller.packageName}")
        // The future is returned before the decision is made. It is completed from the coroutine.
        val sortie = SettableFuture.create<SessionResult>()
        scope.launch(Dispatchers.Default) {
            val reponse = try {
                // A missing XSPF extra reaches decider as null.
                decider(args.getString("fr.talraria.acemymusic.extra.XSPF"))
            } catch (_: ContratInvalide) {
                Reponse.refusee("liste_invalide")
            } catch (e: Exception) {
                // Toute erreur donne une réponse, pour que le contrôleur n'attende pas indéfiniment.
                journal("commande de liste : erreur inattendue ${e.message}")
                Reponse.refusee("liste_invalide")
            }
            journal("réponse à la commande : ${if (reponse.acceptee) "acceptée, ${reponse.nombreTrouves} trouvé(s)" else "refusée (${reponse.motif})"}")
            // Refusals also complete with RESULT_SUCCESS. The outcome is read from the ACCEPTEE
            // key in the bundle.
            sortie.set(SessionResult(SessionResult.RESULT_SUCCESS, AutorisationListes.resultat(reponse)))
        }
        return sortie
    }
}
