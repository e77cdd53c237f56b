package fr.talraria.acemymusic.reseau

/** Le résultat d'un envoi Lidarr : les identifiants des albums, et si l'artiste a été ajouté. */
data class EnvoiLidarr(val idsAlbums: Map<String, Int>, val artisteAjoute: Boolean)
