/*
 * Lays out the « À vérifier » card as a title, one bullet line per Verification built from its
 * faire text, then the action row. The commencer callback and the ouverte state pass unchanged to
 * CarteAVerifierActions, so this composable holds no state of its own.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.talraria.acemymusic.coeur.Verification

/** Colonne de contenu de la carte « À vérifier ». */
@Composable
internal fun CarteAVerifierContent(
    liste: List<Verification>,
    commencer: () -> Unit,
    ouverte: MutableState<Boolean>,
) {
    Column(Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "À vérifier sur votre téléphone",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.primary,
        )
        // With an empty list no bullets appear, but the title and both buttons still show.
        liste.forEach { v ->
            Text("• ${v.faire}", style = MaterialTheme.typography.bodySmall)
        }
        // FlowRow lets the two buttons wrap to a new line when the width is too small, with 8 dp
        // between them.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CarteAVerifierActions(commencer, ouverte)
        }
    }
}
