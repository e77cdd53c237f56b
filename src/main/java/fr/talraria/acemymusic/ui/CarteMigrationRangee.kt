/*
 * Shows a card that offers to move files filed under the old folders into "Music/acemymusic". The
 * number of files comes from MigrationRangee.aDeplacer(constats). The state comes from the
 * migrationRangee.etat flow, collected with the lifecycle. Three outcomes follow: nothing is shown
 * when EtatMigrationRangee.visible rejects the count, a one-line row is shown when reduite(etat)
 * holds, and otherwise the full card appears, highlighted when premiere(etat) holds. "Voir" calls
 * the caller's ouvrir, and "Plus tard" calls migrationRangee.ecarter().
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.coeur.Nommage
import fr.talraria.acemymusic.coeur.menage.Constat
import fr.talraria.acemymusic.coeur.menage.EtatMigrationRangee
import fr.talraria.acemymusic.coeur.menage.MigrationRangee
import fr.talraria.acemymusic.getRadios

/**
 * Carte qui propose de transporter les fichiers rangés dans les anciens
 * dossiers vers « Music/acemymusic » avec le nouveau schéma.
 *
 * <ul>
 *   <li>affichée seulement s'il y a quelque chose à déplacer ;</li>
 *   <li>mise en avant (couleur du conteneur primaire) à la première apparition ;</li>
 *   <li>réduite en une ligne quand l'état le demande.</li>
 * </ul>
 */
@Composable
fun CarteMigrationRangee(constats: List<Constat>, ouvrir: () -> Unit) {
    val contexte = LocalContext.current
    val migrationRangee = contexte.getRadios().migrationRangee
    // Reading etat as Compose state means any new value from the flow recomposes this function, so
    // the card can switch between its full and one-line forms.
    val etat by migrationRangee.etat.collectAsStateWithLifecycle()
    // The count is recomputed from constats on every recomposition.
    val nombre = MigrationRangee.aDeplacer(constats)
    // Visibility depends only on the count, not on etat; when it fails, not even the reduced row
    // is emitted.
    if (!EtatMigrationRangee.visible(nombre)) return

    // The early return here means the LaunchedEffect below is never entered in the reduced form,
    // so vue() is not called from that form.
    if (EtatMigrationRangee.reduite(etat)) {
        LigneMigrationRangee(nombre, ouvrir)
        return
    }

    // premiere is read during composition, and LaunchedEffect runs only after composition, so this
    // frame uses the state from before vue() is called.
    val premiere = EtatMigrationRangee.premiere(etat)
    // Marque la carte comme vue, à nouveau chaque fois que le nombre change.
    LaunchedEffect(nombre) { migrationRangee.vue() }

    val couleurs = if (premiere) {
        CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
    } else {
        CardDefaults.cardColors()
    }
    Card(
        modifier = Modifier.fillMaxWidth().testTag("carte-migration-rangee"),
        colors = couleurs,
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                "Réorganiser ma bibliothèque rangée",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall,
            )
            // Both words take the plural together: 1 gives "1 fichier rangé", 3 gives "3 fichiers
            // rangés".
            Text(
                "$nombre fichier${if (nombre > 1) "s" else ""} rangé${if (nombre > 1) "s" else ""} " +
                    "dans « ${Nommage.ANCIENS_DOSSIERS_TEXTE} » iront dans " +
                    "« Music/acemymusic », avec le nouveau schéma : " +
                    "Artiste / Année - Album / 01 Titre. Rien ne bouge " +
                    "sans votre accord ; un seul ↶ remet tout en place.",
                style = MaterialTheme.typography.bodySmall,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Button(
                    onClick = ouvrir,
                    modifier = Modifier.testTag("migration-voir"),
                ) { Text("Voir") }
                // The button changes no local state; any effect on the card comes back through
                // migrationRangee.etat.
                OutlinedButton(
                    onClick = { migrationRangee.ecarter() },
                    modifier = Modifier.testTag("migration-plus-tard"),
                ) { Text("Plus tard") }
            }
        }
    }
}

/**
 * Forme réduite de la carte : une ligne avec le compte et un bouton pour ouvrir.
 */
@Composable
private fun LigneMigrationRangee(nombre: Int, ouvrir: () -> Unit) {
    // This card uses the same test tag as the full card, so a lookup by that tag matches either
    // form.
    Card(modifier = Modifier.fillMaxWidth().testTag("carte-migration-rangee")) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only the noun is pluralised here, for example "Réorganiser ma bibliothèque rangée :
            // 2 fichiers".
            val texte = "Réorganiser ma bibliothèque rangée : " +
                "$nombre fichier${if (nombre > 1) "s" else ""}"
            // weight(1f) gives the text all the width left in the row, which pushes the button to
            // the end.
            Text(texte, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
            OutlinedButton(
                onClick = ouvrir,
                modifier = Modifier.testTag("migration-voir"),
            ) { Text("Voir") }
        }
    }
}
