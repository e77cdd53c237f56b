package fr.talraria.acemymusic.coeur.menage

/**
 * Un constat présenté à l'utilisateur, avec les corrections qui le
 * réaliseraient.
 */
data class Constat(
    val type: TypeMenage,
    /** Libellé court de la cible : titre, chemin, nom de dossier... */
    val titre: String,
    /** Explication lisible : ce qui a été trouvé, la valeur proposée. */
    val detail: String,
    /** Pistes concernées. */
    val ids: List<Long>,
    /** Les écritures qui réaliseraient ce constat. */
    val corrections: List<Correction> = emptyList(),
    /** Coche proposée : celle du type, s'il y a de quoi corriger. */
    val coche: Boolean = type.coche && corrections.isNotEmpty(),
    val sorte: String = "",
)
