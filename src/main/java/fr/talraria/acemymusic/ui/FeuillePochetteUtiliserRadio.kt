/*
 * Calls utiliserRadio on app.pochettes for this artist and title, then closes through fermer after
 * it returns.
 */
package fr.talraria.acemymusic.ui

import fr.talraria.acemymusic.RadiosApp

private suspend fun feuillePochetteUtiliserRadio(
    app: RadiosApp,
    artiste: String,
    titre: String,
    fermer: () -> Unit,
) {
    app.pochettes.utiliserRadio(artiste, titre)
    fermer()
}
