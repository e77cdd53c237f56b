package fr.talraria.acemymusic.ui

import fr.talraria.acemymusic.coeur.EtatTitre
import fr.talraria.acemymusic.donnees.DepotEtatTitres

/** État d’obtention d’UN titre, à la carte. */
private suspend fun chargerEtatTitre(
    depot: DepotEtatTitres,
    artiste: String,
    titre: String,
): EtatTitre = depot.etat(artiste, titre)
