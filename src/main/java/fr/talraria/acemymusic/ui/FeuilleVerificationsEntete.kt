/*
 * Renders the header of the verification sheet as one grid item: a title, a summary line, then a
 * wrapping row of action buttons. The summary comes from VerificationGuidee.bilan over depot.liste
 * and the current results. Reading etat.value makes the header recompose whenever that state
 * changes.
 */
package fr.talraria.acemymusic.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import fr.talraria.acemymusic.coeur.EtatVerifications
import fr.talraria.acemymusic.coeur.VerificationGuidee
import fr.talraria.acemymusic.donnees.DepotVerifications

/**
 * Entete de la feuille : titre, bilan des verifications, puis les boutons empaquetes dans un
 * FlowRow.
 */
internal class FeuilleVerificationsEntete(
    private val depot: DepotVerifications,
    private val etat: State<EtatVerifications>,
    private val commencer: () -> Unit,
    private val c: Context
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Vérifications après mise à jour", style = MaterialTheme.typography.titleLarge)
            // The ok, problem and total counts are recomputed on every recomposition from the full
            // list and the latest results.
            val bilan = VerificationGuidee.bilan(depot.liste, etat.value.resultats)
            val actuelle = depot.actuelle
            val ok = bilan.ok
            val problemes = bilan.problemes
            // Pluralises the problem count and drops the clause at zero: 2 gives ", 2 problèmes",
            // 1 gives ", 1 problème" and 0 gives an empty string.
            val detail = if (problemes > 0) ", $problemes problème${if (bilan.problemes > 1) "s" else ""}" else ""
            Text(
                "Version $actuelle · $ok OK$detail sur ${bilan.total}. " +
                    "5 minutes sur votre téléphone, après une mise à jour qui touche " +
                    "ces zones (« Quoi de neuf » le dit). Le mode guidé vous " +
                    "accompagne étape par étape pendant que vous utilisez l'appli. " +
                    "Rien n'est envoyé automatiquement.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            // FlowRow wraps the buttons onto further lines when they exceed the width, spacing
            // them 8 dp across and 4 dp between lines.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) { FeuilleVerificationsActions(depot, commencer, c, etat) }
        }
    }
}
