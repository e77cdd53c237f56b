package fr.talraria.acemymusic.lecture

import fr.talraria.acemymusic.RadiosApp

/**
 * Avant de constituer les morceaux d'une liste : relit l'index de la musique locale
 * quand la liste est nouvelle.
 */
internal suspend fun suivantsListeMorceaux(nouveau: Boolean, app: RadiosApp) {
    // Only a new list rereads the local index; a reused list skips it.
    if (nouveau) {
        app.locaux.relire(false)
    }
}
