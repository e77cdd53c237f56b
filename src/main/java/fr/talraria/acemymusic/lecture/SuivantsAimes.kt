package fr.talraria.acemymusic.lecture

import fr.talraria.acemymusic.coeur.Morceau

/** File « coups de cœur » : convertit les morceaux en MediaItem. */
fun suivantsAimes(radio: FileMaRadio, l: List<Morceau>, cle: String, nom: String) =
    l.map { radio.morceauVersItem(it, cle, nom) }
