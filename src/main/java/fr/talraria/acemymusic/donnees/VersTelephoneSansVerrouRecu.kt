/*
 * Records a receipt holding the hash, fin, the transfer's name (or nom as fallback), the PC's name
 * (or empty when there is none) and the current Unix time in seconds.
 */
package fr.talraria.acemymusic.donnees

import fr.talraria.acemymusic.coeur.MusiqueTransfert

internal fun DepotTransfert.versTelephoneSansVerrouRecu(sha: String, fin: String, m: MusiqueTransfert?, nom: String) {
    RecusTransfert(context).noter(
        RecuTransfert(
            sha,
            fin,
            m?.nom ?: nom,
            coffre.pc()?.nom ?: "",
            System.currentTimeMillis() / 1000,
        ),
    )
}
