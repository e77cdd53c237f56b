package fr.talraria.acemymusic.donnees

import fr.talraria.acemymusic.reseau.ClientTransfert

/** Récupère la liste des musiques auprès du client de transfert. */
internal fun traiterDemandesMusiques(c: ClientTransfert) = c.musiques().first
