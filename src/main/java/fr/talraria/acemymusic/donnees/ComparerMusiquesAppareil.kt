package fr.talraria.acemymusic.donnees

import fr.talraria.acemymusic.coeur.Comparaison
import fr.talraria.acemymusic.coeur.MusiqueTransfert
import fr.talraria.acemymusic.reseau.ClientTransfert

/** Compare les musiques de l'appareil avec celles du client de transfert. */
suspend fun comparerMusiquesAppareil(
    client: ClientTransfert,
    app: List<MusiqueTransfert>,
): Comparaison = client.musiquesAppareil(app)
