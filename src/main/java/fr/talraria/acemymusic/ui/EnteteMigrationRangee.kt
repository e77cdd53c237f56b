/*
 * Shows the header above a move pass, built from a list of findings. A first small line gives the
 * number of files to move, as counted by MigrationRangee.aDeplacer, with the old folders text from
 * Nommage and the destination. A second, dimmer line gives the number of findings left in place.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import fr.talraria.acemymusic.coeur.Nommage
import fr.talraria.acemymusic.coeur.menage.Constat
import fr.talraria.acemymusic.coeur.menage.MigrationRangee

/**
 * En-tête du déplacement : l’opération en une phrase, et la mention brève des fichiers
 * laissés en place. La liste complète des raisons se lit dans les puces « laissé en place ».
 */
@Composable
fun EnteteMigrationRangee(constats: List<Constat>) {
  val aDeplacer = MigrationRangee.aDeplacer(constats)
  // Only findings whose sorte equals exactly "laissé en place" are counted here.
  val laisses = constats.count { it.sorte == "laissé en place" }
  // The "migration-entete" test tag lets UI tests find this column.
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .padding(horizontal = 16.dp)
      .testTag("migration-entete"),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // The plural "s" is added only above 1: 1 gives "1 fichier", and 0 also gives "0 fichier".
    Text(
      "$aDeplacer fichier${if (aDeplacer > 1) "s" else ""} à déplacer de « ${Nommage.ANCIENS_DOSSIERS_TEXTE} » vers « Music/acemymusic », par tranches ; un seul ↶ Annuler défait toute la passe.",
      style = MaterialTheme.typography.bodySmall,
    )
    // When no finding is left in place, the second line is not shown.
    if (laisses > 0) {
      Text(
        "$laisses laissé${if (laisses > 1) "s" else ""} en place, avec la raison (puce « laissé en place »).",
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
    }
  }
}
