package fr.talraria.acemymusic.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import fr.talraria.acemymusic.coeur.menage.Correction
import fr.talraria.acemymusic.donnees.FichierIndexe

/**
 * Ligne « répartition » de l'aperçu du lot de corrections : les fichiers touchés
 * sont regroupés par `dossier` ([FichierIndexe.dossier]), du plus au moins représenté.
 * Un fichier inconnu ou sans dossier est compté sous « — ».
 */
private class LotAvecApercuDossiers(
    private val corrections: List<Correction>,
    private val fiches: State<Map<Long, FichierIndexe>>,
) {
    @Composable
    fun androidx.compose.foundation.lazy.LazyItemScope.Content() {
        // A file with several corrections is counted once, so the total equals the sum of the
        // folder counts: ids 3, 3, 5 give 2 files.
        val idsCorrigesUnique = corrections.map { it.id }.distinct()
        // The descending sort is stable, so folders with equal counts keep their first-seen order.
        val repartition = idsCorrigesUnique
            .groupingBy { id -> fiches.value[id]?.dossier?.takeIf { it.isNotBlank() } ?: "—" }
            .eachCount()
            .entries.sortedByDescending { it.value }
        // With no corrections the text reads "0 fichier dans 0 dossier : " with nothing after it.
        val total = idsCorrigesUnique.size
        Text(
            text = "$total fichier${if (total > 1) "s" else ""} dans ${repartition.size} " +
                "dossier${if (repartition.size > 1) "s" else ""} : " +
                repartition.joinToString(" · ") { "${it.key} (${it.value})" },
            style = MaterialTheme.typography.labelLarge,
            modifier = Modifier.testTag("apercu-dossiers"),
        )
    }
}
