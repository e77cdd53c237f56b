package fr.talraria.acemymusic.coeur

/**
 * Un morceau de la médiathèque.
 *
 * [nom] : le nom du fichier. [taille] : la taille du fichier, 0 si inconnue.
 * [modifie] : la date de modification, 0 si inconnue.
 */
data class Morceau(
    val id: Long,
    val artiste: String,
    val titre: String,
    val album: String = "",
    val dureeMs: Long = 0L,
    val albumId: Long? = null,
    val taille: Long = 0L,
    val modifie: Long = 0L,
    val annee: Int? = null,
    val nom: String = "",
)
