package fr.talraria.acemymusic.coeur

/**
 * Key building is delegated to Recherche and CleTitre.
 */
object Normalisation {

    /** Clé de titre : artiste et titre normalisés, séparés par « | ». */
    fun cleTitre(artiste: String, titre: String): String =
        Recherche.normaliser(artiste) + "|" + Recherche.normaliser(titre)

    /** Clé « aimé » d'un titre, calculée par CleTitre. */
    fun cleAime(artiste: String, titre: String): String = CleTitre.cleAime(artiste, titre)
}
