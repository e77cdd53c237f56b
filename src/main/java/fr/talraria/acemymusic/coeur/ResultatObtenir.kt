package fr.talraria.acemymusic.coeur

/** Résultat de la recherche pour un morceau. */
data class ResultatObtenir(
    val classes: List<ClasseObtenir>,
    /** Le meilleur candidat, s'il y en a un. */
    val meilleur: CandidatYouTube?,
)
