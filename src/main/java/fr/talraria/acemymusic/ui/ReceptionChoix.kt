package fr.talraria.acemymusic.ui

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import fr.talraria.acemymusic.getRadios

/**
 * Reçoit le composant choisi dans le sélecteur Android et mémorise son paquet
 * comme dernière application utilisée.
 */
class ReceptionChoix : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // With no chosen component in the extra, nothing is recorded.
        val composant = intent.getParcelableExtra<ComponentName>(Intent.EXTRA_CHOSEN_COMPONENT)
            ?: return
        // Only the package name is kept, not the activity class.
        context.getRadios().reglages.changerDerniereAppli(composant.packageName)
    }
}
