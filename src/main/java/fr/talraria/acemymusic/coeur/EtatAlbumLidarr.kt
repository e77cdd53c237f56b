package fr.talraria.acemymusic.coeur

/** Album Lidarr résolu : identifiant, MBID et état de téléchargement. */
data class EtatAlbumLidarr(val id: Int, val mbid: String, val telecharge: Boolean)
