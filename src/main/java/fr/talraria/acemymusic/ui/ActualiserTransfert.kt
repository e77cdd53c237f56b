package fr.talraria.acemymusic.ui

import fr.talraria.acemymusic.donnees.DepotTransfert

/** Actualise les listes du transfert. */
internal suspend fun actualiserTransfert(depot: DepotTransfert) = depot.actualiser()
