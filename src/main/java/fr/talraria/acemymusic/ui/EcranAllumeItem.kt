/*
 * Exposes CarteEcranAllume as a lazy grid item, ignoring the grid item scope.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

internal val EcranAllumeItem: @Composable LazyGridItemScope.() -> Unit = { CarteEcranAllume() }
