package fr.talraria.acemymusic.lecture

import fr.talraria.acemymusic.coeur.Morceau

/**
 * File d'une liste : convertit ses morceaux en MediaItem.
 */
fun suivantsListe(radio: FileMaRadio, l: List<Morceau>, cle: String, nom: String) =
    l.map { radio.morceauVersItem(it, cle, nom) }
