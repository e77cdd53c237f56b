package fr.talraria.acemymusic.coeur

/**
 * Un morceau exclu, avec la raison de son exclusion.
 */
data class Exclusion(
    val id: Long,
    val artiste: String,
    val titre: String,
    val raison: RaisonExclusion,
)
