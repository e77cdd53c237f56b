package fr.talraria.acemymusic.donnees

import fr.talraria.acemymusic.reseau.ClientTransfert

/**
 * A null cleRecue sends an empty list, never a null entry.
 */
private suspend fun DepotTransfert.versTelephoneSansVerrouAnalyse(c: ClientTransfert, cleRecue: String?) {
    // La clé reçue va dans la seconde liste, la première garde sa valeur par défaut.
    echangerAnalyses(c, demande = listOfNotNull(cleRecue))
}
