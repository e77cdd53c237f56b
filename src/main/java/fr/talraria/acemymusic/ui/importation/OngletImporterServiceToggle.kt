package fr.talraria.acemymusic.ui.importation

import androidx.compose.runtime.MutableState

// Ajoute ou retire un service de la sélection.
public class OngletImporterServiceToggle(private val aimes: Set<String>, private val services: MutableState<Set<String>>) : Function1<String, Unit> {
    /**
     * Assigns a new set instead of mutating one, so the state registers a change.
     */
    override operator fun invoke(s: String) {
        services.value = if (aimes.contains(s)) aimes - s else aimes + s
    }
}
