package fr.talraria.acemymusic.donnees

import fr.talraria.acemymusic.coeur.TransfertLocal
import fr.talraria.acemymusic.reseau.ClientTransfert

/** Signale la réception de l'image avec l'empreinte SHA-256 de ses octets. */
suspend fun envoyerHashImage(client: ClientTransfert, id: String, octets: ByteArray) {
    // The digest is computed from the received bytes, under kind "image".
    client.recu(
        "image",
        id,
        TransfertLocal.sha256Hex(octets),
    )
}
