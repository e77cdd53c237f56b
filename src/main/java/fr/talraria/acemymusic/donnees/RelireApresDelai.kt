package fr.talraria.acemymusic.donnees

import kotlinx.coroutines.delay

/**
 * Attend deux secondes, puis relit l'index selon que les dossiers sont dus.
 */
internal suspend fun IndexMusiqueLocale.relireApresDelai() {
    // The index is reread two seconds later, and dossiersDus is only evaluated after that wait.
    delay(2_000)
    relire(dossiersDus())
}
