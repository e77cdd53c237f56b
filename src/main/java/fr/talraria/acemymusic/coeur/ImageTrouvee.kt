package fr.talraria.acemymusic.coeur

/**
 * Une image trouvée par une recherche d'images.
 *
 * [image] : l'URL de l'image elle-même ; [vignette] : une version réduite.
 * [domaine] et [titre] disent d'où elle vient.
 */
data class ImageTrouvee(
    val image: String?,
    val vignette: String?,
    val largeur: Int?,
    val hauteur: Int?,
    val domaine: String?,
    val titre: String?,
) {
    /** Vraisemblablement une pochette d'album, selon [PochetteAuto.forme]. */
    val pochetteProbable: Boolean get() = PochetteAuto.forme(this)
}
