package fr.talraria.acemymusic.ui

import fr.talraria.acemymusic.coeur.LiensPersonne

/** Libellé d'une liste et liens de la personne qu'elle concerne. */
internal data class ListeAutres(val libelle: String, val personne: LiensPersonne)
