package fr.talraria.acemymusic.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** L'hôte du rail : les puces publiées par l'onglet qui l'occupe. */
internal class HoteRail {
    /**
     * Held in Compose state so readers recompose when the tab publishes new chips; only this
     * module sets them.
     */
    var puces by mutableStateOf<List<Puce>>(emptyList())
        internal set
}
