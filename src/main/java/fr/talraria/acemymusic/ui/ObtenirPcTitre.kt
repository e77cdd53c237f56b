package fr.talraria.acemymusic.ui

import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.ObtenirParPc

/** Demande au PC d'obtenir UN titre, état « à obtenir ». */
private suspend fun obtenirPcTitre(
    app: RadiosApp,
    artiste: String,
    titre: String,
) {
    // The call takes a batch, so the single title is wrapped in a one-element list.
    app.obtenirPc.obtenirListe(listOf(ObtenirParPc.Titre(artiste, titre)), "À obtenir")
}
