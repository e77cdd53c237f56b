package fr.talraria.acemymusic.ui

import android.content.Context
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import fr.talraria.acemymusic.coeur.EntreeJournal
import fr.talraria.acemymusic.lecture.JournalEnchainements

/** Définit les filtres et les actions du journal. */
internal class BoutonsFiltresJournal(
    private val seulementRatesDelegate: MutableState<Boolean>,
    private val context: Context,
    private val toutesDelegate: MutableState<List<EntreeJournal>>,
    private val version: MutableIntState,
) {
    private fun partagerToutes(
        context: Context,
        toutes: List<EntreeJournal>,
    ) {
        partager(context, toutes)
    }

    /**
     * The opt-in is needed because FlowRowScope is an experimental layout API.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        // Both chips read the same Boolean, so exactly one is ever selected.
        FilterChip(
            selected = seulementRatesDelegate.value,
            onClick = { seulementRatesDelegate.value = true },
            label = { Text("Fautes de lecture") },
        )
        FilterChip(
            selected = !seulementRatesDelegate.value,
            onClick = { seulementRatesDelegate.value = false },
            label = { Text("Tous") },
        )
        // Both buttons are enabled from the full list, not from the filtered view.
        OutlinedButton(
            onClick = { partagerToutes(context, toutesDelegate.value) },
            enabled = toutesDelegate.value.isNotEmpty(),
        ) { Text("Partager") }
        // Clearing the journal does not empty toutesDelegate here; incrementing version is the
        // only state change this button makes.
        OutlinedButton(
            onClick = {
                JournalEnchainements.effacer()
                version.intValue++
            },
            enabled = toutesDelegate.value.isNotEmpty(),
        ) { Text("Effacer") }
    }
}
