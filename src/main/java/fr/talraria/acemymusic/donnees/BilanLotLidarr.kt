package fr.talraria.acemymusic.donnees

/**
 * Bilan d'un lot envoyé à Lidarr : albums et titres, le détail un par un, et l'erreur éventuelle.
 */
data class BilanLotLidarr(
    val albums: Int,
    val titres: Int,
    val unParUn: List<Pair<String, String>>,
    val erreur: String? = null,
)
