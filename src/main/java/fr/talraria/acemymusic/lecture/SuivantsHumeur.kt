package fr.talraria.acemymusic.lecture

import fr.talraria.acemymusic.coeur.Morceau

/**
 * Convertit les prochains morceaux de la file d'humeur en `MediaItem` pour la file du lecteur.
 */
fun suivantsHumeur(radio: FileMaRadio, l: List<Morceau>, cle: String, nom: String) =
    l.map { radio.morceauVersItem(it, cle, nom) }
