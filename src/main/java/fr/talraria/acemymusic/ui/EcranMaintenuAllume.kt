/*
 * Keeps the window's screen on when one Boolean is true. EcranAllume.actif computes that Boolean
 * from the two settings flows, the remote's playback state, a charging flag and the lifecycle
 * state. A broadcast receiver is registered once while this composable is composed and feeds the
 * charging flag. The Boolean is written to the view's keepScreenOn and copied into
 * EcranAllumeEtat.actif, and both go back to false whenever the effect is disposed.
 */
package fr.talraria.acemymusic.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.coeur.EcranAllume
import fr.talraria.acemymusic.getRadios
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Garde l'écran allumé pendant la lecture (au premier plan), selon le réglage
 * posé — épingle [keepScreenOn] de la fenêtre.
 *
 * « En charge » est réactif (diffusions d'alimentation et BATTERY_CHANGED) ;
 * l'épinglage ne tient que tant que ce composable est composé et que les
 * conditions sont réunies, donc se libère de lui-même hors de l'app ou hors lecture.
 */
@Composable
internal fun EcranMaintenuAllume(telecommande: Telecommande, forcer: Boolean) {
    val contexte = LocalContext.current
    val reglages = getRadios(contexte).reglages
    val ecranAllume by reglages.ecranAllume.collectAsStateWithLifecycle()
    val ecranAllumeCharge by reglages.ecranAllumeCharge.collectAsStateWithLifecycle()
    val etatTelecommande by telecommande.etat.collectAsStateWithLifecycle()
    // Remembered so the receiver and the collector share one flow across recompositions; it reads
    // false until the sticky intent or the first broadcast arrives.
    val enCharge = remember { MutableStateFlow(false) }
    val enChargeEtat by enCharge.collectAsStateWithLifecycle()

    DisposableEffect(Unit) {
        val recepteur = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intentRecu: Intent) {
                enCharge.value = when (intentRecu.action) {
                    Intent.ACTION_POWER_CONNECTED -> true
                    Intent.ACTION_POWER_DISCONNECTED -> false
                    else -> intentRecu.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
                }
            }
        }
        val filtre = IntentFilter().apply {
            addAction(Intent.ACTION_POWER_CONNECTED)
            addAction(Intent.ACTION_POWER_DISCONNECTED)
            addAction(Intent.ACTION_BATTERY_CHANGED)
        }
        // The returned sticky BATTERY_CHANGED intent, when not null, gives the charging state at
        // once instead of waiting for the next broadcast.
        val sticky = ContextCompat.registerReceiver(
            contexte, recepteur, filtre, ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        sticky?.let { enCharge.value = it.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0 }
        // unregisterReceiver throws if the receiver is not registered, so runCatching keeps
        // disposal from crashing.
        onDispose { runCatching { contexte.unregisterReceiver(recepteur) } }
    }

    // Foreground means STARTED or RESUMED; once the app is stopped this drops below STARTED and
    // stops the pinning.
    val premierPlan by LocalLifecycleOwner.current.lifecycle.currentStateFlow.collectAsState()
    // Playback counts only when the remote is playing and also has a station id.
    val actif = EcranAllume.actif(
        mode = ecranAllume,
        enChargeSeulement = ecranAllumeCharge,
        enCharge = enChargeEtat,
        lectureEnCours = etatTelecommande.joue && etatTelecommande.stationId != null,
        premierPlan = premierPlan.isAtLeast(Lifecycle.State.STARTED),
        ecranLecture = forcer,
    )
    val vue = LocalView.current
    // Keyed on actif, so on each change the old onDispose clears the flag before the new value is
    // applied; leaving composition also resets both to false.
    DisposableEffect(actif) {
        vue.keepScreenOn = actif
        EcranAllumeEtat.actif.value = actif
        onDispose {
            vue.keepScreenOn = false
            EcranAllumeEtat.actif.value = false
        }
    }
}
