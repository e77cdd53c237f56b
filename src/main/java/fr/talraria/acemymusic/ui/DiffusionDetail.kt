/*
 * Renders one broadcast history entry as two single-line texts in a padded column, each ellipsized
 * when too long. DiffusionDetail returns the column content, and ItemsContent places it inside a
 * Card.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import fr.talraria.acemymusic.coeur.DiffusionHistorique
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Title (or file name when blank) and a one-line summary: artist · start time · outcome. */
internal fun DiffusionDetail(historique: DiffusionHistorique): @Composable (ColumnScope.() -> Unit) =
    {
        Column(
            modifier = Modifier
                .padding(12.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            // substringAfterLast keeps the text after the last slash, so "/musique/a.mp3" shows as
            // "a.mp3"; a name with no slash is shown whole.
            Text(
                text = historique.titre.ifBlank { historique.fichier.substringAfterLast('/') },
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The debut value is read as epoch seconds and shown as hours and minutes in the
            // device's default zone. Blank parts are filtered out before joining, so a blank
            // artist gives "14:05 · …" with no empty separator.
            Text(
                text = listOf(
                    historique.artiste,
                    Instant.ofEpochSecond(historique.debut)
                        .atZone(ZoneId.systemDefault())
                        .format(DateTimeFormatter.ofPattern("HH:mm")),
                    issue(historique),
                ).filter { it!!.isNotBlank() }
                    .joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
