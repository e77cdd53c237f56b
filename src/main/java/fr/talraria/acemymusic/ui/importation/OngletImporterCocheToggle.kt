/*
 * Flips one item's membership in the checked set held in Compose state.
 */
package fr.talraria.acemymusic.ui.importation

import androidx.compose.runtime.MutableState

// Coche ou décoche un élément.
public class OngletImporterCocheToggle(private val cochees: MutableState<Set<String>>) : Function1<String, Unit> {
    override operator fun invoke(c: String) {
        // Assigning a new set makes the change visible to state readers; for example, {a} toggled
        // with "a" becomes {}.
        cochees.value = if (cochees.value.contains(c)) cochees.value - c else cochees.value + c
    }
}
