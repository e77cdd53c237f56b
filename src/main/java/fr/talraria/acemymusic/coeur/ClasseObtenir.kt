package fr.talraria.acemymusic.coeur

/**
 * Candidat YouTube classé : [score], [defauts] relevés, [ecartS] (écart en secondes,
 * null si inconnu) et [reference].
 */
data class ClasseObtenir(val candidat: CandidatYouTube, val score: Double, val defauts: List<String>,
    val ecartS: Int?, val reference: Boolean,
)
