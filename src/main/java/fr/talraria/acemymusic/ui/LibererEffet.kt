/*
 * Effect result that releases the player when Compose disposes the effect, on leaving composition
 * or a key change.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.runtime.DisposableEffectResult

import fr.talraria.acemymusic.lecture.LecteurDecouvertes

class LibererEffet(private val lecteur: LecteurDecouvertes) : DisposableEffectResult {
    override fun dispose() { lecteur.liberer() }
}
