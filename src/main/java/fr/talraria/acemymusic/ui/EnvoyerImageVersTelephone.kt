package fr.talraria.acemymusic.ui

import fr.talraria.acemymusic.coeur.ImageTransfert
import fr.talraria.acemymusic.donnees.DepotTransfert

/** Envoie une image vers le téléphone. */
internal suspend fun envoyerImageVersTelephone(
    depot: DepotTransfert,
    i: ImageTransfert,
) = depot.imageVersTelephone(i.id)
