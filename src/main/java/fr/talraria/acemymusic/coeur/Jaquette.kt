package fr.talraria.acemymusic.coeur

/**
 * Pochette trouvée + d'où elle vient.
 */
data class Jaquette(val url: String?, val source: SourceJaquette)
