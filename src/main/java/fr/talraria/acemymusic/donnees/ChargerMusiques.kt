package fr.talraria.acemymusic.donnees

import fr.talraria.acemymusic.reseau.ClientTransfert

/** Charge la liste des musiques du client de transfert. */
suspend fun chargerMusiques(client: ClientTransfert) = client.musiques()
