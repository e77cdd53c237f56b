package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Contenu du bouton qui répare les durées corrigeables. */
internal fun CarteDureesCorrigeables(corrigeables: Int): @Composable RowScope.() -> Unit = {
    Text("Réparer les " + corrigeables)
}
