package fr.talraria.acemymusic.ui

import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.donnees.FichierIndexe

/**
 * Remesure la durée d'un fichier.
 */

suspend fun remesurerDuree(app: RadiosApp, fichier: FichierIndexe) {
    // Suspends until app.durees has remeasured; adds no checks itself.
    app.durees.remesurer(fichier)
}
