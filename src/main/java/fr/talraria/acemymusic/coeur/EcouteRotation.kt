package fr.talraria.acemymusic.coeur

/** Une écoute de la file : une musique (artiste/titre) + son album. */
data class EcouteRotation(
    val debut: Long,
    val artiste: String,
    val titre: String,
    val album: String = "",
    val passe: Boolean = false,
)
