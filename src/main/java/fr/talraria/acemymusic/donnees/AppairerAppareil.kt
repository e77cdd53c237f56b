package fr.talraria.acemymusic.donnees

import android.os.Build
import fr.talraria.acemymusic.coeur.TexteAppairage
import fr.talraria.acemymusic.reseau.ClientTransfert

/** Appaire cet appareil avec le jeton du texte d'appairage. */
suspend fun appairerAppareil(
    client: ClientTransfert,
    texte: TexteAppairage,
): ClientTransfert.Appaire = client.appairer(texte.jeton, Build.MODEL ?: "Android")
