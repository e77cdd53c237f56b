/*
 * Draws one Tab per OngletInfos entry in declaration order, and the shared MutableIntState holds
 * the selected index.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.height
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

private class OngletTabsContent(private val onglet: MutableIntState) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        OngletInfos.entries.forEachIndexed { index, it ->
            val selected = index == onglet.intValue
            Tab(
                selected = selected,
                onClick = { onglet.intValue = index },
                modifier = Modifier
                    .height(48.dp)
                    .testTag("onglet-infos-${it.name.lowercase()}"),
            ) {
                Text(it.libelle)
            }
        }
    }
}
