/*
 * Calls the client's recu with kind "musique", the item id and its sha.
 */
package fr.talraria.acemymusic.donnees

import fr.talraria.acemymusic.reseau.ClientTransfert

internal suspend fun versTelephoneSansVerrouEnvoi(c: ClientTransfert, id: String, sha: String) {
    c.recu("musique", id, sha)
}
