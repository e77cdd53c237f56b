/*
 * Provides FlowRow content for a running series of listens. While serie holds a pair, it shows a
 * button that calls LecteurExtrait.arreter. The label reads the pair as position and total, so (2,
 * 5) gives "■ Écoute 2 sur 5".
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import fr.talraria.acemymusic.lecture.LecteurExtrait

internal class TitresACompleterSerieContent(private val serie: State<Pair<Int, Int>?>) : @Composable (FlowRowScope) -> Unit {
    @Composable
    override fun invoke(flowRowScope: FlowRowScope) {
        // Le bouton n'apparaît que pendant une série d'écoutes.
        if (serie.value != null) {
            // Reading serie.value here subscribes the scope, so the button appears or disappears
            // as the state changes.
            Button(
                onClick = LecteurExtrait::arreter,
                modifier = Modifier.testTag("arreter-serie"),
            ) { Text("■ Écoute ${serie.value!!.first} sur ${serie.value!!.second}") }
        }
    }
}
