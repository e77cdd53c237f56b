/*
 * Sends the image bytes to the PC and returns the client's reply, choosing the call by the image's
 * source.
 */
package fr.talraria.acemymusic.donnees

import fr.talraria.acemymusic.reseau.ClientTransfert

/** Envoie l'image au PC, depuis le cache ou comme image choisie. */
suspend fun statutEnvoiImage(
    client: ClientTransfert,
    octets: ByteArray,
    confirmer: Boolean,
    image: ImageAppareil,
): String =
    if (image.source == "cache") {
        // Cache images send only their url; the confirmer flag is not passed.
        client.envoyerImage(
            octets,
            "cache",
            url = image.url,
        )
    } else {
        // Any source other than exactly "cache" is sent as "choisie" with artiste, titre, le and
        // the caller's confirmer flag.
        client.envoyerImage(
            octets,
            "choisie",
            image.artiste,
            image.titre,
            image.le,
            confirmer = confirmer,
        )
    }
