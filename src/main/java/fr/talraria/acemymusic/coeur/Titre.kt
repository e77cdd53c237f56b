package fr.talraria.acemymusic.coeur

/**
 * Un titre : le couple artiste/titre, une fenêtre de diffusion éventuelle
 * ([debut], [fin]) et une pochette éventuelle.
 */
data class Titre(
    val artiste: String,
    val titre: String,
    val debut: Long? = null,
    val fin: Long? = null,
    val pochette: String? = null,
) {
    /** Clé normalisée du couple artiste/titre, voir [Normalisation.cleTitre]. */
    val cle: String get() = Normalisation.cleTitre(artiste, titre)
}
