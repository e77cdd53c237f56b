package fr.talraria.acemymusic.ui

/**
 * Un couple artiste–titre collé, avec son origine.
 */
internal data class Collage(
    val artiste: String,
    val titre: String,
    /** Origine lisible du couple extrait. */
    val source: String = "presse-papiers",
)
