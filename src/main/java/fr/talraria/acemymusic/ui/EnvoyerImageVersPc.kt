package fr.talraria.acemymusic.ui

import fr.talraria.acemymusic.donnees.DepotTransfert
import fr.talraria.acemymusic.donnees.ImageAppareil

/** Envoie une image vers le PC. */
internal suspend fun envoyerImageVersPc(
    depot: DepotTransfert,
    i: ImageAppareil,
) = depot.imageVersPc(i.cle)
