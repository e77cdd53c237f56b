package fr.talraria.acemymusic.donnees

import fr.talraria.acemymusic.reseau.ClientTransfert

/** Récupère les images auprès du client de transfert. */
internal fun traiterDemandesImages(c: ClientTransfert) = c.images(true)
