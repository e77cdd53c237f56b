package fr.talraria.acemymusic.coeur

/**
 * Un titre trouvé : sa clé, ses fichiers, et l'album d'origine (vide si inconnu).
 */
data class TitreTrouve(val artiste: String, val titre: String, val cle: String, val fichiers: List<Long> = emptyList(), val album: String = "")
