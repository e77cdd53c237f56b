package fr.talraria.acemymusic.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import fr.talraria.acemymusic.lecture.LecteurExtrait

/** Arrête l'extrait en cours quand la feuille quitte la composition. */
@Composable
internal fun ArretLecteurExtrait() {
    // Keyed on Unit, it never restarts on recomposition.
    DisposableEffect(Unit) {
        onDispose { LecteurExtrait.arreter() }
    }
}
