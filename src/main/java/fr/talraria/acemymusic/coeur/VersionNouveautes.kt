package fr.talraria.acemymusic.coeur

/**
 * Un bloc « Nouveautés » d'une version : sa [version], sa [date], ses [points], et les
 * vérifications humaines à mener ([verifier], vide par défaut).
 */
data class VersionNouveautes(
    val version: String,
    val date: String,
    val points: List<PointNouveaute>,
    val verifier: List<String> = emptyList(),
)
