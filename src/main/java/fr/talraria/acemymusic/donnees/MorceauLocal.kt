package fr.talraria.acemymusic.donnees

/**
 * Un morceau de la bibliothèque locale.
 *
 * @param cle la clé audio du morceau.
 */
data class MorceauLocal(
    val cle: String,
    val morceau: Long,
    val artiste: String,
    val titre: String,
)
