package fr.talraria.acemymusic.reseau

import fr.talraria.acemymusic.coeur.Lidarr

/** Erreur d'un envoi Lidarr, portant le code de statut. */
class ErreurLidarr(val code: Int) : Exception(Lidarr.messageErreur(code))
