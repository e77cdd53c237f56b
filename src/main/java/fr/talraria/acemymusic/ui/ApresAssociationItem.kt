package fr.talraria.acemymusic.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

/**
 * Has the same type as item()'s content lambda, so it passes directly.
 */
internal val ApresAssociationItem: @Composable LazyGridItemScope.() -> Unit = { CarteApresAssociation() }
