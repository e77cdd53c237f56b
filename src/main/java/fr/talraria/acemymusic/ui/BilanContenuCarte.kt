/*
 * Renders the body of the library-health card: a title row with the note as a percentage, a
 * progress bar driven by the same note, and a summary of problems and of this week's fixes. It
 * then shows the library buttons and an optional message. When bilan is null, the score and the
 * problem count fall back. The weekly fix count comes from app.journal and is kept until
 * version.value changes.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.menage.LotEnCours
import fr.talraria.acemymusic.coeur.menage.SanteBibliotheque
import fr.talraria.acemymusic.coeur.menage.TypeMenage

/* Contenu rendu dans la carte de santé ([BilanCarte]). */
internal class BilanContenuCarte(
    private val bilan: SanteBibliotheque.Bilan?,
    private val info: String?,
    private val version: State<Int>,
    private val app: RadiosApp,
    private val message: (String) -> Unit,
    private val enCours: State<LotEnCours>,
    private val ouvrir: (TypeMenage) -> Unit,
) {
    /**
     * Declared as a ColumnScope extension so it can only be called from inside a column such as
     * the Card's; the opt-in is there for FlowRow.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun ColumnScope.Contenu() {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the title all leftover width, which pushes the score text to
                // the right end of the row.
                Text(
                    "Santé de la bibliothèque",
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f),
                )
                // A note of 87 shows as "87 %"; an ellipsis is shown while bilan is null.
                Text(
                    bilan?.let { "${it.note} %" } ?: "…",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            // The note is divided by 100f, so 87 fills 0.87 of the bar; a null bilan counts as 0
            // and leaves the bar empty.
            LinearProgressIndicator(
                progress = { (bilan?.note ?: 0) / 100f },
                modifier = Modifier.fillMaxWidth(),
            )
            // Recalculé à chaque nouvelle version de la bibliothèque.
            val travaux = remember(version.value) { app.journal.corrigesCetteSemaine() }
            // listOfNotNull drops the problem part when bilan is null, leaving only the weekly
            // count. Plurals add "s" only above 1, e.g. "1 problème sur 40 fichiers · 0 corrigé
            // cette semaine".
            Text(
                listOfNotNull(
                    bilan?.let {
                        "${it.problemes} problème${if (it.problemes > 1) "s" else ""} " +
                            "sur ${it.fichiers} fichiers"
                    },
                    "$travaux corrigé${if (travaux > 1) "s" else ""} cette semaine",
                ).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
            )
            // FlowRow wraps the buttons onto further lines when they exceed the card width.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                BoutonsBibliotheque(message, enCours, app, ouvrir)
            }
            // The message line, and so the "menage-message" test tag, exists only while info is
            // non-null.
            if (info != null) {
                Text(
                    info,
                    Modifier.testTag("menage-message"),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}
