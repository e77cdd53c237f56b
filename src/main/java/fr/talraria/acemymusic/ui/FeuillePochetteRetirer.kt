/*
 * Calls retirer on app.pochettes for this artist and title, then calls fermer only once that
 * returns.
 */
package fr.talraria.acemymusic.ui

import fr.talraria.acemymusic.RadiosApp

private suspend fun feuillePochetteRetirer(
    app: RadiosApp,
    artiste: String,
    titre: String,
    fermer: () -> Unit,
) {
    app.pochettes.retirer(artiste, titre)
    fermer()
}
