package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.donnees.HistoriqueMaRadio
import kotlinx.coroutines.CoroutineScope
import java.time.LocalDate

/** Full-width card holding the details of the selected day. */
internal fun JourCarte(
    jour: LocalDate?,
    jourTexte: MutableState<String>,
    parJour: List<Pair<LocalDate, Int>>,
    app: RadiosApp,
    portee: CoroutineScope,
    historique: HistoriqueMaRadio,
    jours: State<Int>,
): @Composable LazyGridItemScope.() -> Unit = {
    Card(
        modifier = Modifier
            .fillMaxWidth(),
    ) {
        // The arguments go to ListeDerniers in the same order; the chosen day is stored as its ISO
        // text (empty for none). The Card only adds the full-width frame.
        ListeDerniers(
            jour,
            { jourTexte.value = it.orEmpty() },
            parJour,
            app,
            portee,
            historique,
            jours.value,
        )
    }
}
