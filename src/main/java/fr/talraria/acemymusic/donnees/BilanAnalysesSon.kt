package fr.talraria.acemymusic.donnees

/**
 * Bilan d'une tournée d'analyses du son.
 */
data class BilanAnalysesSon(
    val decodes: Int = 0,
    /** Les analyses reçues du site. */
    val recusSite: Int = 0,
    /** Les analyses envoyées au site. */
    val envoyes: Int = 0,
    /** Les échecs. */
    val echecs: Int = 0,
    /** Les titres qui restent à analyser. */
    val reste: Int = 0,
    /** Les requêtes faites au site. */
    val requetesSite: Int = 0,
    val ms: Long = 0,
)
