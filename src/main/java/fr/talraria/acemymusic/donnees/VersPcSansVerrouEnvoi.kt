/*
 * Sends one track to the PC through c.envoyer. The stream is opened from the track's content URI
 * only when the client asks for it, and ErreurTransfert is thrown if the resolver returns none.
 * Progress is written into _etat, and annuler is wrapped in a lambda so its current value is read
 * at each call.
 */
package fr.talraria.acemymusic.donnees

import fr.talraria.acemymusic.coeur.Morceau
import fr.talraria.acemymusic.coeur.MusiqueTransfert
import fr.talraria.acemymusic.reseau.ClientTransfert
import fr.talraria.acemymusic.reseau.ErreurTransfert
import kotlinx.coroutines.flow.update

internal suspend fun DepotTransfert.versPcSansVerrouEnvoi(
    c: ClientTransfert, nom: String, m: MusiqueTransfert, sha: String, morceau: Morceau,
): String? = c.envoyer(
    nom = nom,
    taille = m.taille,
    sha256 = sha,
    cleSouple = m.cle,
    ouvrir = {
        musique.uri(morceau.id).let { u ->
            context.contentResolver.openInputStream(u) ?: throw ErreurTransfert(0, "lecture")
        }
    },
    progression = { envoye, total ->
        _etat.update {
            it.copy(
                progression = if (total > 0) {
                    // For example, 600 of 1200 bytes gives 0.5. A total of zero or less yields
                    // null instead of NaN or infinity.
                    envoye.toFloat() / total
                } else {
                    null
                },
            )
        }
    },
    annule = { annuler },
)
