package fr.talraria.acemymusic.donnees.importation

/** L'avancement de la résolution des vidéos YouTube. */
data class ResolutionEnCours(
    val enCours: Boolean = false,
    val faits: Int = 0,
    val total: Int = 0,
    val erreur: String? = null,
)
