package fr.talraria.acemymusic.lecture

import fr.talraria.acemymusic.coeur.Titre

/** Un morceau en cours de diffusion par une station, avec l'instant de sa réception. */
data class TitreCourant(val stationId: String, val titre: Titre, val recuLe: Long, val fichier: Long? = null)
