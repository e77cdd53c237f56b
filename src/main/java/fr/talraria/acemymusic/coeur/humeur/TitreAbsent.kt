package fr.talraria.acemymusic.coeur.humeur

import fr.talraria.acemymusic.coeur.Normalisation

/** Un titre introuvable dans la bibliothèque, identifié par artiste + titre. */
data class TitreAbsent(
    val artiste: String,
    val titre: String,
    val album: String = "",
    val annee: Int? = null,
    val genres: List<String> = emptyList(),
    val origine: Origine,
    /** Vrai si le titre lui-même est aimé. */
    val aime: Boolean = false
) {
    /**
     * Built from artist and title only, so album, year and genres never separate two entries.
     */
    val cle: String get() = Normalisation.cleAime(artiste, titre)

    enum class Origine { AIME, ALBUM }

}
