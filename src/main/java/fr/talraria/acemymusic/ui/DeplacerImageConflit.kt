package fr.talraria.acemymusic.ui

import fr.talraria.acemymusic.donnees.ConflitImage
import fr.talraria.acemymusic.donnees.DepotTransfert

/** Déplace l'image dans le sens du conflit, en écrasant la destination. */
internal suspend fun deplacerImageConflit(
    image: ConflitImage,
    depot: DepotTransfert,
) {
    // versPc picks the direction; true requests overwriting the existing destination copy.
    if (image.versPc) depot.imageVersPc(image.id, true) else depot.imageVersTelephone(image.id, true)
}
