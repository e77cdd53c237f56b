package fr.talraria.acemymusic.donnees

import fr.talraria.acemymusic.coeur.ImageTransfert
import fr.talraria.acemymusic.reseau.ClientTransfert

/** Demande au PC la liste de ses images. */
suspend fun imagesPc(client: ClientTransfert): List<ImageTransfert> = client.images(true)
