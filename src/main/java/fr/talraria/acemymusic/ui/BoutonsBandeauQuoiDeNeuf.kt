/*
 * Draws the two buttons of a banner inside a flow row, writing to mutable states owned by the
 * caller. Clicking Voir copies annoncer's points and verifier lists into the shared states, sets
 * ouverte to true, then records the announcement as seen through depot. Plus tard only records it
 * as seen.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import fr.talraria.acemymusic.coeur.DecisionQuoiDeNeuf
import fr.talraria.acemymusic.coeur.PointNouveaute
import fr.talraria.acemymusic.donnees.DepotQuoiDeNeuf

@OptIn(ExperimentalLayoutApi::class)
internal class BoutonsBandeauQuoiDeNeuf(
    private val annoncer: DecisionQuoiDeNeuf.Annoncer,
    private val ouverte: MutableState<Boolean>,
    private val depot: DepotQuoiDeNeuf,
    private val points: MutableState<List<PointNouveaute>>,
    private val verifier: MutableState<List<String>>,
) {
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        // Both buttons end in depot.marquerVu, so either choice records the announcement as seen;
        // the test tags let UI tests find each button.
        Button(
            onClick = {
                points.value = annoncer.points
                verifier.value = annoncer.verifier
                ouverte.value = true
                depot.marquerVu()
            },
            modifier = Modifier.testTag("quoi-de-neuf-voir"),
            content = { Text("Voir") },
        )
        // This button leaves points, verifier and ouverte untouched, so nothing opens.
        OutlinedButton(
            onClick = { depot.marquerVu() },
            modifier = Modifier.testTag("quoi-de-neuf-plus-tard"),
            content = { Text("Plus tard") },
        )
    }
}
