package fr.talraria.acemymusic.donnees

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Active/désactive les tags en lecture ; la valeur est conservée dans les préférences
 * et exposée sous forme de [StateFlow].
 */
class ReglageTagsEnLecture(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("tags-en-lecture-reglage", Context.MODE_PRIVATE)
    /**
     * Defaults to enabled when never set.
     */
    private val _actif = MutableStateFlow(prefs.getBoolean("actif", true))
    val actif: StateFlow<Boolean> = _actif.asStateFlow()

    fun changer(v: Boolean) {
        // The preference is saved first, then the flow is updated. Setting the same value emits
        // nothing to collectors.
        prefs.edit { putBoolean("actif", v) }
        _actif.value = v
    }
}
