package fr.talraria.acemymusic.coeur

/**
 * Une version d'un morceau : un [candidat] YouTube, son [score], et s'il s'agit de la version
 * [actuelle].
 */
data class VersionMorceau(val candidat: CandidatYouTube, val score: Double, val actuelle: Boolean)
