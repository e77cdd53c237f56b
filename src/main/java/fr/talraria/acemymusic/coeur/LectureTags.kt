package fr.talraria.acemymusic.coeur

/** Résultat de la lecture d'un fichier : les champs gérés, la pochette telle quelle dans le
 *  fichier (null si absente), la version de l'écriture et les [identifiants]
 *  ({@link Identifiants.VIDE} par défaut). */
class LectureTags(
    val champs: ChampsTags,
    val pochette: ByteArray?,
    val version: String,
    val identifiants: Identifiants = Identifiants.VIDE,
)
