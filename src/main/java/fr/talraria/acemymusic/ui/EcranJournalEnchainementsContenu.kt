/*
 * Draws the log of track transitions with Compose: a title row with a close button, a summary of
 * today's entries, filter buttons, then the shown entries in a lazy list. The caller supplies the
 * shown entries (montrees) and the whole log (toutes) as separate values. The summary is computed
 * from the whole log, so filtering never changes it. EntreeJournalLigne draws each entry. The
 * filter state, context and version counter are only handed on to BoutonsFiltresJournal.
 */
package fr.talraria.acemymusic.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.talraria.acemymusic.coeur.EntreeJournal
import fr.talraria.acemymusic.coeur.ResumeJournal
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Début de la journée en cours (minuit, heure de l'appareil), en ms. */
private fun debutDeJournee(): Long =
    LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

/** Une entrée du journal : l'heure, le titre sortant puis l'entrant, et la cause d'un écart. */
@Composable
internal fun EntreeJournalLigne(e: EntreeJournal) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // The time uses the device time zone and the HH:mm pattern, so a missed entry at 14:05
        // reads "14:05 · raté" in the error colour.
        Text(
            Instant.ofEpochMilli(e.quand).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm")) +
                (if (e.rate) " · raté" else ""),
            style = MaterialTheme.typography.labelMedium,
            color = if (e.rate) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // listOfNotNull drops a missing side, so an entry with only an incoming track shows one
        // "artiste – titre" with no arrow.
        Text(
            listOfNotNull(e.sortant, e.entrant).joinToString(" → ") { "${it.artiste} – ${it.titre}" },
            style = MaterialTheme.typography.bodyMedium,
        )
        // This line appears only when the entry records a cause for the gap.
        e.causeEcart?.let { Text(it.libelle, style = MaterialTheme.typography.bodySmall) }
    }
}

/**
 * Contenu interne du journal. Les paramètres sont ceux de
 * EcranJournalEnchainements.
 */
@Composable
internal fun EcranJournalEnchainementsContenu(
    montrees: List<EntreeJournal>,
    fermer: () -> Unit,
    toutes: MutableState<List<EntreeJournal>>,
    seulementRates: MutableState<Boolean>,
    c: Context,
    version: MutableIntState,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text("Journal des enchaînements", style = MaterialTheme.typography.titleMedium)
            TextButton(onClick = fermer) { Text("Fermer") }
        }
        // Résumé en tête, avant les filtres.
        Text(
            ResumeJournal.texte(toutes.value, debutDeJournee()),
            style = MaterialTheme.typography.bodyMedium,
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The value BoutonsFiltresJournal returns is called with this FlowRow's scope as its
            // argument, so it is drawn inside this row.
            BoutonsFiltresJournal(seulementRates, c, toutes, version)(this)
        }
        // The message has two cases: an empty log, or a log whose entries the missed-only filter
        // hides.
        if (montrees.isEmpty()) {
            Text(
                if (toutes.value.isEmpty()) {
                    "Rien à signaler : le journal se remplit tout seul pendant " +
                        "l'écoute de Mon mix."
                } else {
                    "Aucun enchaînement raté. Touchez « Tous » pour voir les autres passages."
                },
                style = MaterialTheme.typography.bodySmall,
            )
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Lazy list keys must be unique, so no two shown entries may share the same timestamp
            // quand.
            items(montrees, key = { it.quand }) { entree ->
                EntreeJournalLigne(entree)
            }
        }
    }
}
