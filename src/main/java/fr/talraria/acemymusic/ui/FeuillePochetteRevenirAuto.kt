/*
 * Calls revenirAuto on app.pochettes for this artist and title, then calls fermer once it returns.
 */
package fr.talraria.acemymusic.ui

import fr.talraria.acemymusic.RadiosApp

private suspend fun feuillePochetteRevenirAuto(
    app: RadiosApp,
    artiste: String,
    titre: String,
    fermer: () -> Unit,
) {
    app.pochettes.revenirAuto(artiste, titre)
    fermer()
}
