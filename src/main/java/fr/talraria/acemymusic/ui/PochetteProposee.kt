package fr.talraria.acemymusic.ui

/** Pochette proposée : vignette et grande image affichables, légende, et de quoi
 *  l'enregistrer. */
class PochetteProposee(
    val vignette: Any?,
    val grande: Any?,
    val legende: String,
    val enregistrer: suspend () -> Result<Unit>,
)
