package fr.talraria.acemymusic.coeur

/**
 * Entrée proposée au choix : son identifiant [id] et son libellé [nom].
 */
data class ChoixLidarr(val id: Int, val nom: String)
