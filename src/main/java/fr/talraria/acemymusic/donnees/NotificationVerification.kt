/*
 * Shows one ongoing notification for the guided check and turns its buttons into broadcasts to
 * RecepteurVerification. afficher builds the text from the current check and posts it under a
 * single fixed ID, so each call replaces the previous notification instead of adding one. retirer
 * cancels that same ID. Each button gets its own PendingIntent, whose action is ACTION followed by
 * the button's name.
 */
package fr.talraria.acemymusic.donnees

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import fr.talraria.acemymusic.MainActivity
import fr.talraria.acemymusic.R
import fr.talraria.acemymusic.coeur.EtatVerifications
import fr.talraria.acemymusic.coeur.Verification

/**
 * Notification de la vérification guidée : montre la vérification courante et
 * porte les réponses (OK, problème avec note, passer, quitter), reçues par
 * [RecepteurVerification].
 */
object NotificationVerification {
    private const val CANAL = "verifications"
    /**
     * Fixed notification ID. It is also the base of the request codes: ID for the content intent
     * and ID + 1 to ID + 4 for the OK, Problème, Passer and Quitter buttons, so no two
     * PendingIntents share a code.
     */
    private const val ID = 0x107
    /**
     * Prefix of the broadcast action. For example, ACTION + "PASSER" gives
     * "fr.talraria.acemymusic.verification.PASSER".
     */
    private const val ACTION = "fr.talraria.acemymusic.verification."

    /** Vrai si l'appli peut notifier (permission accordée avant API 33 d'office). */
    fun autorisee(c: Context): Boolean =
        (Build.VERSION.SDK_INT < 33 ||
            c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) &&
            NotificationManagerCompat.from(c).areNotificationsEnabled()

    /** Affiche (ou remplace) la notification pour la vérification courante de [e]. */
    fun afficher(c: Context, e: EtatVerifications, liste: List<Verification>) {
        // Without permission nothing happens: no channel is created and nothing is posted.
        if (!autorisee(c)) return
        // Null when no check in the list has the id e.courante. The title then falls back to
        // "Vérification guidée".
        val courante = liste.firstOrNull { it.id == e.courante }
        // A finished state wins over a current check. Only when neither applies is the generic
        // text shown.
        val texte = when {
            e.termine -> "Vérification terminée : toucher pour envoyer le rapport."
            courante != null -> "${courante.faire} → ${courante.attendu}"
            else -> "Vérification en cours."
        }
        // On Android 8 and later a notification only shows if its channel exists, so the channel
        // is created before posting.
        creerCanal(c)
        val notif = NotificationCompat.Builder(c, CANAL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(courante?.theme ?: "Vérification guidée")
            .setContentText(texte)
            .setStyle(NotificationCompat.BigTextStyle().bigText(texte))
            .setOngoing(!e.termine)
            .setOnlyAlertOnce(true)
            .setContentIntent(ouvrir(c))
        // The answer buttons need a check to answer, so they are added only when one is found.
        // Quitter is always added.
        if (courante != null) {
            notif.addAction(0, "OK", action(c, "OK", 1))
            // The text typed under Problème comes back in the intent under the key "note".
            val note = RemoteInput.Builder("note").setLabel("Ce qui ne va pas").build()
            notif.addAction(
                NotificationCompat.Action.Builder(0, "Problème", action(c, "PROBLEME", 2, modifiable = true))
                    .addRemoteInput(note).build()
            )
            notif.addAction(0, "Passer", action(c, "PASSER", 3))
        }
        notif.addAction(0, "Quitter", action(c, "QUITTER", 4))
        // Failures to post are ignored.
        runCatching { NotificationManagerCompat.from(c).notify(ID, notif.build()) }
    }

    /** Retire la notification. */
    fun retirer(c: Context) {
        runCatching { NotificationManagerCompat.from(c).cancel(ID) }
    }

    private fun action(c: Context, nom: String, code: Int, modifiable: Boolean = false): PendingIntent {
        val i = Intent(c, RecepteurVerification::class.java).setAction(ACTION + nom)
        // The RemoteInput answer is written into the intent, so that one must stay mutable.
        val drapeau = if (modifiable) (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
        else PendingIntent.FLAG_IMMUTABLE
        // FLAG_UPDATE_CURRENT makes an existing PendingIntent with the same request code take the
        // new intent's extras.
        return PendingIntent.getBroadcast(c, ID + code, i, PendingIntent.FLAG_UPDATE_CURRENT or drapeau)
    }

    private fun ouvrir(c: Context): PendingIntent {
        val i = Intent(c, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        return PendingIntent.getActivity(c, ID, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    private fun creerCanal(c: Context) {
        val canal = NotificationChannel(CANAL, "Vérification guidée", NotificationManager.IMPORTANCE_LOW)
            .apply { description = "Le point à vérifier pendant la balade guidée." }
        // If the system service is null, no channel is created.
        c.getSystemService(NotificationManager::class.java)?.createNotificationChannel(canal)
    }
}
