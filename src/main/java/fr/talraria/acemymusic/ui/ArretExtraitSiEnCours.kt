package fr.talraria.acemymusic.ui

import androidx.compose.runtime.DisposableEffectResult

import fr.talraria.acemymusic.lecture.LecteurExtrait

class ArretExtraitSiEnCours(
    private val id: Long,
) : DisposableEffectResult {
    override fun dispose() {
        // Stops playback only when the extract playing belongs to this id, so disposing one effect
        // never cuts another file's extract.
        if (LecteurExtrait.enCours.value == LecteurExtrait.idFichier(id)) LecteurExtrait.arreter()
    }
}
