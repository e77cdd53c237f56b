/*
 * Provides FlowRow content that shows a text button while fichiers is positive. Clicking it opens
 * the "a-identifier" destination of the BIBLIOTHEQUE tab.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import fr.talraria.acemymusic.coeur.Libelles

/**
 * The count is fixed at construction, so zero or a negative value renders nothing. For a count of
 * 3, the label starts with Libelles.fichiers(3).
 */
internal class LienDeplacesContent(private val fichiers: Int) : @Composable (FlowRowScope) -> Unit {
    @Composable
    override fun invoke(flowRowScope: FlowRowScope) {
        // Sans fichier à identifier, aucun lien n'est affiché.
        if (fichiers > 0) TextButton(onClick = {
            Navigation.ouvrir(
                Destination.bibliotheque(
                    OngletMaMusique.BIBLIOTHEQUE,
                    "a-identifier",
                ),
            )
        },
            modifier = Modifier.testTag("vers-a-identifier")) { Text("${Libelles.fichiers(fichiers)} à identifier : Bibliothèque › À identifier ›") }
    }
}
