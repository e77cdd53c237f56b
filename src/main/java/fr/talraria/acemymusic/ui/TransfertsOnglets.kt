/*
 * Draws two tabs that share one MutableIntState. Index 0 selects Musique and index 1 selects
 * Images, and each click writes its index back to the state.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

/** Les deux onglets Musique / Images. */
@Composable
internal fun TransfertsOnglets(onglet: MutableIntState) {
    // Any index other than 0 or 1 leaves neither tab selected.
    Tab(
        selected = onglet.intValue == 0,
        onClick = remember { { onglet.intValue = 0 } },
        text = { Text(text = "Musique") },
    )
    Tab(
        selected = onglet.intValue == 1,
        onClick = remember { { onglet.intValue = 1 } },
        text = { Text(text = "Images") },
    )
}
