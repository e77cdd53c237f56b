/*
 * Fills a RowScope, such as a button's row, with a play icon and a label counting the shuffled
 * tracks.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import kotlin.math.min

internal class EcouterButtonContent(private val n: Int) {
    @Composable
    operator fun RowScope.invoke() {
                    // Example: n = 250 shows 200, and the plural follows n, so 0 and 1 stay
                    // singular.
                    Icon(Icons.Filled.PlayArrow, contentDescription = null)
                    // Le nombre affiché est plafonné à 200 titres.
                    Text(" Écouter (${min(n, 200)} titre${if (n > 1) "s" else ""}, mélangés)")
    }
}
