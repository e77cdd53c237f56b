package fr.talraria.acemymusic.coeur

/**
 * Un tirage : une piste, l'origine de son choix et son niveau.
 */
data class Tirage(
    val piste: Piste,
    val origine: String,
    val niveau: Int,
)
