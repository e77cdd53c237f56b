package fr.talraria.acemymusic.donnees

import fr.talraria.acemymusic.coeur.MusiqueTransfert
import fr.talraria.acemymusic.reseau.ClientTransfert
import java.io.File
import kotlinx.coroutines.flow.update

/**
 * Télécharge une part de fichier, avec :
 *  - la publication de la progression (octets / total) dans l'état partagé du dépôt,
 *    indéterminée (`null`) quand le total n'est pas connu,
 *  - l'annulation coopérative (le signal `annuler` du dépôt).
 */
internal suspend fun telechargerPart(
    t: ClientTransfert,
    fichierId: String,
    fichier: File,
    m: MusiqueTransfert?,
    d: DepotTransfert,
): String = t.telecharger(
    fichierId,
    fichier,
    m?.sha256,
    { lus, total ->
        d._etat.update { it.copy(progression = if (total > 0) lus.toFloat() / total else null) }
    },
    { d.annuler },
)
