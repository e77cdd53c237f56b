package fr.talraria.acemymusic.donnees

import fr.talraria.acemymusic.coeur.MusiqueTransfert

/** Inventorie les musiques du dépôt. */
suspend fun inventaireDepot(depot: DepotTransfert): List<MusiqueTransfert> = depot.inventaire()
