package fr.talraria.acemymusic.donnees

/** Range l'image dans le cache des pochettes. */
suspend fun rangerPochette(depot: DepotTransfert, nom: String, octets: ByteArray): Boolean =
    depot.pochettes.rangerCache(nom, octets)
