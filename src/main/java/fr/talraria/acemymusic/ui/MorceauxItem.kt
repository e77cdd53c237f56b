/*
 * Exposes CarteMorceaux as a lazy grid item, ignoring its scope.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

internal val MorceauxItem: @Composable LazyGridItemScope.() -> Unit = { CarteMorceaux() }
