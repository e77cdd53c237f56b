package fr.talraria.acemymusic.ui

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

/**
 * Ramène la grille sur la station [cible] quand elle figure dans [ids] — SAUF si elle est
 * déjà affichée (alors on ne bouge pas).
 */
@Composable
fun RetourSurStation(etat: LazyGridState, ids: List<String>, cible: String?) {
    // Re-runs when the list changes, even with the same target.
    LaunchedEffect(cible, ids) {
        cible ?: return@LaunchedEffect
        val position = ids.indexOf(cible)
        if (position < 0) return@LaunchedEffect
        val visibles = etat.layoutInfo.visibleItemsInfo.map { it.index }
        // No visible items yet means no layout, so scroll anyway.
        if (visibles.isEmpty() || position !in visibles) {
            etat.scrollToItem(position)
        }
    }
}
