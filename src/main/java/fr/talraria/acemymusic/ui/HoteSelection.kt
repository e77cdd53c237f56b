/*
 * Holds the current selection, of any item type, and its batch actions as Compose state, so
 * composables reading these fields recompose whenever one is reassigned.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Sélection en cours, avec ses gestes. */
internal class HoteSelection {
    var selection by mutableStateOf<Selection<*>?>(null)
        internal set
    internal var toutCocher by mutableStateOf<()->Unit>({})
    internal var principale by mutableStateOf<ActionLot?>(null)
    internal var autres by mutableStateOf<List<ActionLot>>(emptyList())
}
