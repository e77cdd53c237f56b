package fr.talraria.acemymusic.coeur

/**
 * Un titre diffusé, avec son nombre de diffusions.
 * - [annee] : année (optionnelle, null si inconnue),
 * - [station] : nom de la station.
 */
data class TitreDiffuse(
    val artiste: String,
    val titre: String,
    val station: String,
    val fois: Int,
    val dernier: Long,
    val annee: Int? = null,
)
