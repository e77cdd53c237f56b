package fr.talraria.acemymusic.donnees

import fr.talraria.acemymusic.coeur.ImageTransfert
import fr.talraria.acemymusic.reseau.ClientTransfert

/** Télécharge l'image depuis le PC, avec son empreinte si elle est connue. */
suspend fun imageDistante(
    client: ClientTransfert,
    id: String,
    image: ImageTransfert,
): ByteArray = client.image(id, image.sha256.ifBlank { null })
