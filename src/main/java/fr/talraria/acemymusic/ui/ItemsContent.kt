package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import fr.talraria.acemymusic.coeur.DiffusionHistorique

/** One full-width card per broadcast in the history grid. */
internal fun ItemsContent(items: List<DiffusionHistorique>): @Composable LazyGridItemScope.(Int) -> Unit = { index ->
    val historique = items[index]

    Card(
        modifier = Modifier
            .fillMaxWidth(),
        content = DiffusionDetail(historique),
    )
}
