/*
 * Shows the apply button's label with the number of chosen rows, so three rows give "Appliquer
 * (3)".
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.BoutonAppliquerTexte(choisies: List<LigneLot>) {
    Text("Appliquer (${choisies.size})")
}
