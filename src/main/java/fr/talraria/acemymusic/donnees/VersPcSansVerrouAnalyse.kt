/*
 * Looks up the indexed record for the track's id and passes its audio key to echangerAnalyses, or
 * an empty list when there is none.
 */
package fr.talraria.acemymusic.donnees

import fr.talraria.acemymusic.coeur.Morceau
import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.reseau.ClientTransfert

private suspend fun DepotTransfert.versPcSansVerrouAnalyse(c: ClientTransfert, morceau: Morceau) {
    val indexe = getRadios(context).locaux.fiche(morceau.id)
    echangerAnalyses(c, listOfNotNull(indexe?.cleAudio))
}
