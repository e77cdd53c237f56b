/*
 * Builds a grid item lambda that shows stats.plus in a CarteClassement headed by the most-played
 * title.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import fr.talraria.acemymusic.coeur.HistoriqueMaRadioStats

internal fun ClassementPlus(stats: HistoriqueMaRadioStats.Stats): @Composable (LazyGridItemScope.() -> Unit) =
    { CarteClassement("Les plus joués", stats.plus) }
