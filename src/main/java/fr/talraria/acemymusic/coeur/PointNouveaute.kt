package fr.talraria.acemymusic.coeur

// -------------------------------------------------------------------------------------------------
// Nouveautés.
// =================================================================================================

/**
 * Un item des nouveautés : [genre] est le libellé de l'item (« Ajouté », « Corrigé »…), pas une
 * gravité. [ticket] est le numéro de ticket éventuel.
 */
data class PointNouveaute(
    val texte: String,
    val ticket: Int? = null,
    val genre: String = "Ajouté",
)
