package fr.talraria.acemymusic.donnees

import android.content.Context
import androidx.core.content.edit
import fr.talraria.acemymusic.coeur.Sobriete
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Réglage « sobriété » sur l'appareil : mode économe ou non, persisté dans les préférences
 * locales.
 */
class ReglagesSobriete(context: Context) {

    private val prefs = context.getSharedPreferences("sobriete", Context.MODE_PRIVATE)

    /**
     * The flow starts from the stored value. With nothing stored yet, economy mode is on.
     */
    private val _econome = MutableStateFlow(prefs.getBoolean("econome", true))

    /** Mode économe (activé par défaut). La vérité vit ici (persistée). */
    val econome: StateFlow<Boolean> = _econome.asStateFlow()

    fun changer(v: Boolean) {
        // The preference is written before the flow changes, so collectors only react to a value
        // that is already persisted.
        prefs.edit { putBoolean("econome", v) }
        _econome.value = v
    }

    /** Cadence propre au réglage, en ms. */
    fun cadenceMs(secondes: Long): Long = Sobriete.cadence(secondes, econome.value) * 1000

    /** Durée propre au réglage. */
    fun duree(secondes: Long): Long = Sobriete.duree(secondes, econome.value)

    /** Préchargement autorisé ou non selon le réglage. */
    val prechargement: Boolean get() = Sobriete.prechargement(econome.value)
}
