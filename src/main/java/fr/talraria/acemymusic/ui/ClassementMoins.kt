/*
 * Builds a grid item lambda that shows stats.moins in a CarteClassement headed by the least-played
 * title.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import fr.talraria.acemymusic.coeur.HistoriqueMaRadioStats

internal fun ClassementMoins(stats: HistoriqueMaRadioStats.Stats): @Composable (LazyGridItemScope.() -> Unit) =
    { CarteClassement("Les moins joués", stats.moins) }
