package fr.talraria.acemymusic.coeur.importation

import kotlinx.serialization.Serializable

/**
 * Une vidéo gardée : son [artiste], son [titre] et [le].
 *
 * Les trois portent une valeur par défaut : une clé absente à la lecture
 * prend cette valeur au lieu de faire échouer la désérialisation.
 */
@Serializable
data class VideoGardee(
    val artiste: String = "",
    val titre: String = "",
    val le: Long = 0L,
)
