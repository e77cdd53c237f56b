package fr.talraria.acemymusic.ui

import fr.talraria.acemymusic.donnees.DepotTransfert

/** Appaire au PC avec le jeton saisi. */
internal suspend fun appairerTransfert(
    depot: DepotTransfert,
    t: String,
) = depot.appairer(t)
