package fr.talraria.acemymusic.donnees

import fr.talraria.acemymusic.coeur.MusiqueTransfert
import fr.talraria.acemymusic.reseau.ClientTransfert

/** Première musique d'un transfert. */
internal fun premiereMusique(t: ClientTransfert): MusiqueTransfert = t.musiques().first.first()
