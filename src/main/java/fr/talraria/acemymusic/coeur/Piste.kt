package fr.talraria.acemymusic.coeur

/** Un morceau : identifiant, artiste, titre et album. */
data class Piste(
    val id: String,
    val artiste: String,
    val titre: String,
    /** Album du morceau. Vide si inconnu. */
    val album: String = "",
    /** La piste est en favori. */
    val aime: Boolean = false,
    val fois: Int = 0,
)
