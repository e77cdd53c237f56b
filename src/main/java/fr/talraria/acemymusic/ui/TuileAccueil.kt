/*
 * Draws one home-screen tile as a clickable card that passes its target screen to
 * Navigation.ouvrir when tapped. Inside, the title and subtitle are stacked vertically and each is
 * cut to a single line. The repere string becomes the card's test tag, so UI tests can find each
 * tile.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Une tuile de l'accueil : un titre et son sous-titre, chacun sur une ligne.
 * Tap → ouvre l'écran [ecran].
 */
@Composable
fun TuileAccueil(titre: String, sousTitre: String, ecran: Ecran, repere: String) {
    // The fixed 72 dp height keeps every tile the same size whatever the text length. A tap only
    // calls Navigation.ouvrir(ecran) and touches no other state.
    Card(
        onClick = { Navigation.ouvrir(ecran) },
        modifier = Modifier.fillMaxWidth().height(72.dp).testTag(repere),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer),
    ) {
        // fillMaxHeight together with Arrangement.Center centres the two lines vertically inside
        // the 72 dp card.
        Column(
            modifier = Modifier.fillMaxHeight().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            // The onSecondaryContainer colour pairs with the card's secondaryContainer background,
            // so the text stays readable in both light and dark schemes.
            Text(
                titre,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSecondaryContainer,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // With maxLines = 1 and an ellipsis, a long subtitle is truncated instead of making
            // the tile taller.
            Text(
                sousTitre,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSecondaryContainer,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
