package fr.talraria.acemymusic.ui

import fr.talraria.acemymusic.coeur.MusiqueTransfert
import fr.talraria.acemymusic.donnees.DepotTransfert

/** Envoie une musique vers le PC. */
internal suspend fun envoyerMusiqueVersPc(
    depot: DepotTransfert,
    m: MusiqueTransfert,
) = depot.versPc(m.id)
