package fr.talraria.acemymusic.donnees

import fr.talraria.acemymusic.reseau.ClientTransfert

/** Récupère les demandes auprès du client de transfert. */
internal fun traiterDemandesDemandes(c: ClientTransfert) = c.demandes()
