/*
 * Renders, as a lazy grid item, a card asking about the track held in ApresAssociationUi.demande,
 * and draws nothing while that flow holds null. "Corriger" calls fermer and then ouvrir with a
 * one-element list of that track, while "Plus tard" calls only fermer.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.getRadios

/**
 * The grid scope receiver goes unused, and the item only delegates to the card.
 */
internal val ApresAssociationItem: @Composable LazyGridItemScope.() -> Unit = { CarteApresAssociation() }

/** La question posée après une association ([ApresAssociationUi.demande]) : corriger ses tags, ou non. */
@Composable
private fun CarteApresAssociation() {
    // Read here during composition because LocalContext cannot be read inside the non-composable
    // onClick lambdas below.
    val app = LocalContext.current.getRadios()
    val a by ApresAssociationUi.demande.collectAsStateWithLifecycle()
    // Early return, so with no pending track no Card is emitted at all.
    val associe = a ?: return
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text("Corriger les tags de « ${associe.titre} » (${associe.artiste}) ?")
            Row {
                TextButton(onClick = {
                    ApresAssociationUi.fermer()
                    ApresAssociationUi.ouvrir(app, listOf(associe))
                }) { Text("Corriger") }
                TextButton(onClick = { ApresAssociationUi.fermer() }) { Text("Plus tard") }
            }
        }
    }
}
