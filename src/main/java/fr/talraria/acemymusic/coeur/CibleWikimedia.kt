package fr.talraria.acemymusic.coeur

/**
 * Cible de liaison vers une fiche Wikimédia.
 */
data class CibleWikimedia(
    val qid: String? = null,    // ex. Q497045
    val langue: String? = null, // langue de la fiche
    val titre: String? = null,  // titre d'article
)
