package fr.talraria.acemymusic.coeur.importation

/** Une liste de lecture d'un player, comptée à part des titres aimés. */
data class ApercuListe(
    val cle: String,
    val nom: String,
    val titres: Int,
    /** Combien de ses titres restent à résoudre. */
    val aResoudre: Int,
)
