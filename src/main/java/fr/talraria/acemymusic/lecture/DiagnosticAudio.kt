package fr.talraria.acemymusic.lecture

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import java.time.LocalTime
import java.time.format.DateTimeFormatter

/**
 * Où part le son ? casque, enceinte, Bluetooth… Garde un petit journal des
 * branchements et décrit la sortie audio en cours.
 */
object DiagnosticAudio {

    /** Derniers événements notés, les plus anciens d'abord (100 au plus). */
    private val historique = ArrayDeque<String>()
    /**
     * Non-null exactly while a callback registered by suivre is active; this is what makes suivre
     * idempotent.
     */
    @Volatile private var rappel: AudioDeviceCallback? = null

    /**
     * noter and texte share the object's lock, so a read never sees the log mid-update.
     */
    @Synchronized
    fun noter(message: String) {
        // If formatting the time fails, the entry is still kept, with an empty timestamp.
        val horodatage = runCatching {
            LocalTime.now().format(heure)
        }.getOrDefault("")
        historique.addLast("$horodatage $message")
        // Keeps at most 100 entries: adding the 101st drops the oldest.
        while (historique.size > 100) historique.removeFirst()
    }

    @Synchronized
    fun texte(): String = historique.joinToString("\n")

    private val heure = DateTimeFormatter.ofPattern("HH:mm:ss")

    /**
     * Returns null when AudioManager is unavailable or no output is found.
     */
    fun sortie(context: Context): AudioDeviceInfo? {
        val am = context.getSystemService(AudioManager::class.java) ?: return null
        // `getAudioDevicesForAttributes` (API 33+) donne la sortie vers laquelle
        // le système route une lecture de musique. Avant API 33, ou en cas
        // d'échec, on retombe sur la liste des sorties.
        if (Build.VERSION.SDK_INT >= 33) {
            try {
                val effectives = am.getAudioDevicesForAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build(),
                )
                // Only the first routed device counts. It is matched by type alone, so the first
                // listed output of that type is returned. If none matches, that null is returned
                // as is: the fallback below runs only when routing gives no device or throws.
                val première = effectives.firstOrNull()
                if (première != null) {
                    // On cherche la sortie du même type dans la liste des sorties.
                    return am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                        .firstOrNull { it.type == première.type }
                }
            } catch (_: Throwable) {
                // On retombe ci-dessous.
            }
        }
        // Fallback order: headphones, then built-in speaker, then the first output listed.
        val sorties = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).toList()
        // Un casque branché prime sur le haut-parleur, qui prime sur le reste.
        return sorties.firstOrNull { estCasque(it.type) }
            ?: sorties.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
            ?: sorties.firstOrNull()
    }

    /** Casque ou écouteurs branchés (écouteur interne, haut-parleur et autres sorties exclus). */
    fun casque(context: Context): Boolean =
        sortie(context)?.let { estCasque(it.type) } == true

    /**
     * Earpiece, speaker, HDMI, plain USB devices and BLE speakers or broadcast do not count as
     * headphones.
     */
    fun estCasque(type: Int): Boolean = type in setOf(
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_BLE_HEADSET,
        AudioDeviceInfo.TYPE_HEARING_AID,
    )

    /**
     * Ligne d'état prête à l'emploi : « casque filaire « XX » » plutôt que
     * « TYPE_WIRED_HEADSET », et la ligne de sonie juste en dessous si elle n'est pas vide.
     */
    fun etat(context: Context): String {
        val s = sortie(context)
        // For example: "casque filaire « XX » (casque)". The product name is added only when it is
        // not blank.
        val nom = if (s == null) "aucune" else
            "${nomType(s.type)}" +
                (s.productName?.toString()?.takeIf { it.isNotBlank() }?.let { " « $it »" } ?: "") +
                (if (estCasque(s.type)) " (casque)" else "")
        val sonie = ligneSonie()
        // When ligneSonie returns an empty string, the result is a single line.
        return "Sortie : $nom" + if (sonie.isEmpty()) "" else "\n$sonie"
    }

    /** Nom lisible d'un type de sortie audio. */
    fun nomType(t: Int): String = when (t) {
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "haut-parleur"
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "écouteur interne"
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "casque filaire"
        AudioDeviceInfo.TYPE_WIRED_HEADSET -> "casque filaire (avec micro)"
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "Bluetooth (A2DP)"
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "Bluetooth (SCO, appel)"
        AudioDeviceInfo.TYPE_BLE_HEADSET -> "Bluetooth LE (casque)"
        AudioDeviceInfo.TYPE_BLE_SPEAKER -> "Bluetooth LE (enceinte)"
        AudioDeviceInfo.TYPE_BLE_BROADCAST -> "Bluetooth LE (diffusion)"
        AudioDeviceInfo.TYPE_USB_HEADSET -> "casque USB"
        AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_ACCESSORY -> "sortie USB"
        AudioDeviceInfo.TYPE_HDMI -> "HDMI"
        AudioDeviceInfo.TYPE_HEARING_AID -> "aide auditive"
        else -> "type $t"
    }

    /**
     * Journalise chaque branchement et débranchement de sortie, puis la sortie
     * qui en résulte. Idempotent.
     */
    fun suivre(context: Context) {
        // Already registered: a second call changes nothing.
        if (rappel != null) return
        val am = context.getSystemService(AudioManager::class.java) ?: return
        // Both handlers keep only sinks, so inputs are ignored. They then log the output that
        // sortie recomputes.
        val cb = object : AudioDeviceCallback() {
            override fun onAudioDevicesAdded(added: Array<out AudioDeviceInfo>?) {
                added?.filter { it.isSink }?.forEach {
                    noter("sortie branchée : ${nomType(it.type)}")
                }
                noter("sortie actuelle : ${sortie(context)?.let { nomType(it.type) } ?: "inconnue"}")
            }
            override fun onAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>?) {
                removed?.filter { it.isSink }?.forEach {
                    noter("sortie débranchée : ${nomType(it.type)}")
                }
                noter("sortie actuelle : ${sortie(context)?.let { nomType(it.type) } ?: "inconnue"}")
            }
        }
        // With a null handler, callbacks run on the main looper.
        am.registerAudioDeviceCallback(cb, null)
        rappel = cb
    }

    /**
     * The same cb instance must be unregistered. Clearing rappel lets suivre register again.
     */
    fun arreter(context: Context) {
        val cb = rappel ?: return
        context.getSystemService(AudioManager::class.java)?.unregisterAudioDeviceCallback(cb)
        rappel = null
    }

    /** Fournit la ligne ajoutée sous la sortie dans [etat] ; vide, rien n'est ajouté. */
    @Volatile
    var ligneSonie: () -> String = { "" }
}
