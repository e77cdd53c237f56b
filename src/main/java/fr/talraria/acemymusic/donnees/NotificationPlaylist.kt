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
import fr.talraria.acemymusic.MainActivity
import fr.talraria.acemymusic.R
import fr.talraria.acemymusic.coeur.PlaylistRecue

/**
 * Notification posée quand une playlist d'une radio est reçue : elle résume la radio
 * et s'ouvre dans l'appli sur toucher.
 *
 * Canal à importance par défaut, nommé « Playlists des radios » dans les réglages
 * d'Android. S'il n'y a pas l'autorisation de notifier, on n'affiche rien.
 */
object NotificationPlaylist {
    private const val CANAL = "playlists"
    /**
     * This value is both the notification id and the PendingIntent request code. A new playlist
     * replaces the previous notification, and FLAG_UPDATE_CURRENT replaces the earlier intent's
     * extras.
     */
    private const val ID = 0x106

    /**
     * Affiche la notification pour [p], et ne fait rien tant qu'elle n'est pas autorisée.
     */
    fun afficher(c: Context, p: PlaylistRecue) {
        if (!NotificationVerification.autorisee(c)) return
        // Creating a channel that already exists does not reset the importance the user has
        // chosen.
        creerCanal(c)
        val notif = NotificationCompat.Builder(c, CANAL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(p.libelle)
            .setContentText("${p.resume} · toucher pour l'ouvrir")
            .setAutoCancel(true)
            .setContentIntent(ouvrir(c, p))
        // Before API 33, posting notifications needs no runtime permission.
        val ok = Build.VERSION.SDK_INT < 33 ||
            c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        if (!ok) return
        // Failures to post are ignored.
        runCatching { NotificationManagerCompat.from(c).notify(ID, notif.build()) }
    }

    private fun ouvrir(c: Context, p: PlaylistRecue): PendingIntent {
        // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity instance is reused instead of
        // stacking a new one.
        val i = Intent(c, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("fr.talraria.acemymusic.PLAYLIST", PlaylistRecue.cle(p))
        return PendingIntent.getActivity(
            c, ID, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun creerCanal(c: Context) {
        val canal = NotificationChannel(
            CANAL, "Playlists des radios", NotificationManager.IMPORTANCE_DEFAULT,
        ).apply { description = "Playlist d'une radio reçue d'acé webRadio, à ouvrir dans l'appli." }
        c.getSystemService(NotificationManager::class.java)?.createNotificationChannel(canal)
    }
}
