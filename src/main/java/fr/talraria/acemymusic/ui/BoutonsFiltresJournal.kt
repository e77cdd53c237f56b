/*
 * Draws the journal's two filter chips and its share and clear buttons inside a flow row, and
 * turns journal entries into plain text for sharing. Both chips write the same boolean state, so
 * only one shows as selected at a time. The share and clear buttons stay disabled while the entry
 * list is empty. Sharing formats each entry and hands the text to the system share chooser.
 */
package fr.talraria.acemymusic.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import fr.talraria.acemymusic.coeur.EntreeJournal
import fr.talraria.acemymusic.coeur.ResumeJournal
import fr.talraria.acemymusic.lecture.JournalEnchainements
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Définit les filtres et les actions du journal. */
internal class BoutonsFiltresJournal(
    private val seulementRates: MutableState<Boolean>,
    private val context: Context,
    private val toutes: MutableState<List<EntreeJournal>>,
    private val version: MutableIntState,
) {
    /**
     * Forwards to the file-level partager; its context parameter shadows the class field.
     */
    private fun partagerToutes(
        context: Context,
        toutes: List<EntreeJournal>,
    ) {
        partager(context, toutes)
    }

    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        // Clicking this chip only ever sets the flag to true, so a second click does not turn the
        // filter off.
        FilterChip(
            selected = seulementRates.value,
            onClick = { seulementRates.value = true },
            label = { Text("Fautes de lecture") },
        )
        FilterChip(
            selected = !seulementRates.value,
            onClick = { seulementRates.value = false },
            label = { Text("Tous") },
        )
        // The list is read when the button is clicked, so the shared text matches what the state
        // holds at that moment.
        OutlinedButton(
            onClick = { partagerToutes(context, toutes.value) },
            enabled = toutes.value.isNotEmpty(),
        ) { Text("Partager") }
        // Clearing the journal does not empty toutes here; incrementing version is the
        // only state change this button makes.
        OutlinedButton(
            onClick = {
                JournalEnchainements.effacer()
                version.intValue++
            },
            enabled = toutes.value.isNotEmpty(),
        ) { Text("Effacer") }
    }
}

/** Partage le journal en clair : pour chaque entrée, l'heure, le passage, le plan puis ce qui a été entendu. */
private fun partager(context: Context, toutes: List<EntreeJournal>) {
    // The pattern has no year, so an entry from 5 March at 14:07 shows as "05/03 14:07" in the
    // device's default time zone.
    val heure = DateTimeFormatter.ofPattern("dd/MM HH:mm")
    // A blank line separates entries, and a single newline separates the header, plan and heard
    // lines within one entry.
    val texte = toutes.joinToString("\n\n") { e ->
        val entete = Instant.ofEpochMilli(e.quand).atZone(ZoneId.systemDefault()).format(heure) +
            " : ${ResumeJournal.titre(e.sortant)} → ${ResumeJournal.titre(e.entrant)}"
        (listOf(entete) + ResumeJournal.lignePlan(e) + ResumeJournal.ligneReel(e)).joinToString("\n")
    }
    val envoi = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, texte)
    // FLAG_ACTIVITY_NEW_TASK allows the chooser to start even when the context is not an Activity.
    context.startActivity(Intent.createChooser(envoi, "Partager le journal").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
