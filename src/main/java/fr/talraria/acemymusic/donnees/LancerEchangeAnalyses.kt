package fr.talraria.acemymusic.donnees

import fr.talraria.acemymusic.reseau.ClientTransfert

/** Échange les analyses avec le client de transfert. */
suspend fun lancerEchangeAnalyses(depot: DepotTransfert, client: ClientTransfert) {
    // The exchange itself runs in the depot; this only supplies the client.
    depot.echangerAnalyses(client)
}
